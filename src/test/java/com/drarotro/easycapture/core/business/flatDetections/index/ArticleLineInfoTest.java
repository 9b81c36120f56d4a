/*
 * Checks an article line's geometry along a direction: its first coordinate, the average centre
 * across it, and the average gap between neighbours. It also finds the values just before and
 * after a zone. The average gap is -1 once a value has no position, and also for an empty line.
 */
package com.drarotro.easycapture.core.business.flatDetections.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.drarotro.easycapture.core.business.document.builder.sorter.ArticleDirection;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.physical.Rectangle;

import org.junit.Test;

public class ArticleLineInfoTest {

	private static DocumentIndexInfo at(String id, Rectangle r) {
		return new DocumentIndexInfo(id, id, DocIndexType.VARCHAR, 1, IndexInfoSource.DOCUMENT, null, new DetectionUnitSource("v", r, "v"));
	}

	@Test
	public void positionsAreMeasuredAlongAndAcrossTheDirection() {
		// a row of a vertical table: values side by side, slightly off the same height
		ArticleLineInfo line = new ArticleLineInfo("L", "L", 1);
		DocumentIndexInfo left = at("A", new Rectangle(0, 100, 10, 110));
		DocumentIndexInfo middle = at("B", new Rectangle(50, 104, 60, 114));
		DocumentIndexInfo right = at("C", new Rectangle(100, 100, 110, 110));
		line.addIndexInfo(right);
		line.addIndexInfo(left);
		line.addIndexInfo(middle);
		// Vertical takes the smallest top edge, y 100; horizontal takes the smallest left edge, x
		// 0.
		assertEquals(100, line.getFirstIndexByDirection(ArticleDirection.Vertical), 0);
		assertEquals(0, line.getFirstIndexByDirection(ArticleDirection.Horizontal), 0);
		// The centres in y are 105, 109 and 105.
		assertEquals((105 + 109 + 105) / 3.0, line.getAveragePosition(ArticleDirection.Vertical), 1e-9);
		// The centres 105, 109 and 105 differ by 4 between each pair of neighbours, which gives an
		// average gap of 4.
		assertEquals(4, line.getAverageGap(ArticleDirection.Vertical), 1e-9);
		// A zone at x 70 lies between the middle value (x 50 to 60) and the right one (x 100 to
		// 110).
		Rectangle zone = new Rectangle(70, 100, 70, 100);
		assertSame(middle, line.getBeforeIndexInfo(zone, ArticleDirection.Vertical));
		assertSame(right, line.getAfterIndexInfo(zone, ArticleDirection.Vertical));
		assertNull(line.getBeforeIndexInfo(new Rectangle(0, 0, 0, 0), ArticleDirection.Vertical));
		line.addIndexInfo(at("D", null));
		assertEquals(-1, line.getAverageGap(ArticleDirection.Vertical), 0);
		assertEquals(-1, new ArticleLineInfo().getAverageGap(ArticleDirection.Vertical), 0);
	}
}
