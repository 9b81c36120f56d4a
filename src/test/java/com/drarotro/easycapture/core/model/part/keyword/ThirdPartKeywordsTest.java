/*
 * Checks that keywords are filtered by third-party type and that a keyword zone is converted to
 * percentages of a page rectangle.
 */
package com.drarotro.easycapture.core.model.part.keyword;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import org.junit.Test;

public class ThirdPartKeywordsTest {

	@Test
	public void keywordsAreFilteredByThirdPartTypeAndTheirZoneTurnsIntoPercentOfTheDocument() {
		ThirdPartKeyword supplier = new ThirdPartKeyword("ACME", new Rectangle(200, 100, 1000, 300), "tp1", "SUPPLIER");
		ThirdPartKeywords keywords = new ThirdPartKeywords("b1", Arrays.asList(supplier, new ThirdPartKeyword("BOB", null, "tp2", "CUSTOMER")));
		assertEquals(Arrays.asList(supplier), keywords.getKeywordsByThirdPartType("SUPPLIER"));
		// Against a 2000 by 1000 page, x 200 and 1000 become 10 and 50 percent, and y 100 and 300
		// become 10 and 30 percent.
		supplier.changeZoneInPercentFrom(new Rectangle(0, 0, 2000, 1000));
		assertEquals(new Rectangle(10, 10, 50, 30), supplier.getZone());
	}
}
