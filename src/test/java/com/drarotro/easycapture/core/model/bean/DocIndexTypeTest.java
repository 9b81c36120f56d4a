/*
 * Pins the text normalisation done by DocIndexType.format for each type. Dates become
 * day/month/four-digit year, and amounts lose thousands separators and use a dot before decimals.
 * Other types pass through unchanged. Input that cannot be read as the type, including an
 * impossible date, is returned as given.
 */
package com.drarotro.easycapture.core.model.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DocIndexTypeTest {

	@Test
	public void datesAreKeptDayFirstWithFourDigitYears() {
		// Single digits are padded and a two-digit year is read as 2021: 5-3-21 gives 05/03/2021.
		// Dots, surrounding spaces and the year-first 2021-03-05 form all end up the same way.
		assertEquals("05/03/2021", DocIndexType.DATE.format("5-3-21"));
		assertEquals("05/03/2021", DocIndexType.DATE.format(" 05.03.2021 "));
		assertEquals("05/03/2021", DocIndexType.DATE.format("2021-03-05"));
		// not a date: left as it is
		assertEquals("31/02/2021", DocIndexType.DATE.format("31/02/2021"));
		assertEquals("soon", DocIndexType.DATE.format("soon"));
		assertNull(DocIndexType.DATE.format(null));
	}

	@Test
	public void amountsHaveNoThousandsSeparatorAndADotBeforeDecimals() {
		// Spaces, a currency suffix and either separator style all reduce to 1234.50; whichever of
		// comma or dot comes last is taken as the decimal mark.
		assertEquals("1234.50", DocIndexType.DECIMAL.format("1 234,50 EUR"));
		assertEquals("1234.50", DocIndexType.DECIMAL.format("1,234.50"));
		assertEquals("1234.50", DocIndexType.DECIMAL.format("1.234,50"));
		assertEquals("-1234567", DocIndexType.DECIMAL.format("-1.234.567"));
		// A trailing minus, as in 12,5-, becomes a leading one: -12.5.
		assertEquals("-12.5", DocIndexType.DECIMAL.format("12,5-"));
		assertEquals("none", DocIndexType.DECIMAL.format("none"));
	}

	@Test
	public void otherTypesAreNotChangedAndTextIsNoRealType() {
		assertEquals(" a,b 1/2/21 ", DocIndexType.VARCHAR.format(" a,b 1/2/21 "));
		assertEquals("1,5", DocIndexType.TEXT.format("1,5"));
		assertFalse(DocIndexType.getRealTypes().contains(DocIndexType.TEXT));
		// getRealTypes holds three types and leaves TEXT out.
		assertEquals(3, DocIndexType.getRealTypes().size());
	}
}
