/*
 * Checks two cases. A value of blanks counts as empty even when no value source was given. A clone
 * has its own rectangle, keeps lock, deduced state and page, and still matches the original by id
 * and value whatever its unit or position.
 */
package com.drarotro.easycapture.core.business.flatDetections.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.physical.Rectangle;

import org.junit.Test;

public class DocumentIndexInfoTest {

	@Test
	public void aMissingValueIsAnEmptyOne() {
		DocumentIndexInfo none = new DocumentIndexInfo("A", "a", DocIndexType.VARCHAR, 0, IndexInfoSource.NONE, null, null);
		none.getValue().setText("  ");
		assertTrue(none.valueEmpty());
	}

	@Test
	public void cloneIsIndependentAndSameIndexIgnoresUnitAndPosition() {
		DocumentIndexInfo a = new DocumentIndexInfo("TOTAL", "Total", DocIndexType.DECIMAL, 2, IndexInfoSource.DEDUCED,
				new DetectionUnitSource("Total", new Rectangle(0, 0, 5, 5), "Total"), new DetectionUnitSource("1,5", new Rectangle(10, 0, 20, 5), "1,5"));
		a.setLockValue(true);
		DocumentIndexInfo b = a.cloneIndex();
		b.setIdUnit(3);
		// Moving the clone's rectangle leaves the original's x1 at 10, so the rectangle is not
		// shared.
		b.getValue().getRectangle().setX1(99);
		assertEquals(10, a.getValue().getRectangle().getX1(), 0);
		assertTrue(b.getLockValue() && b.isDeduced() && b.getNumPage() == 2);
		assertTrue(a.isSameIndex(b));
		// Formatting a decimal turns the comma into a point: 1,5 gives 1.5.
		assertEquals("1.5", b.getFormattedValue());
		b.getValue().setText("2");
		assertFalse(a.isSameIndex(b));
		assertEquals("1,5", a.getValue().getText());
	}
}
