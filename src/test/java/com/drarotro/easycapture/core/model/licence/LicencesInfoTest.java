/*
 * Checks when resetFinalCountDown zeroes the document count: only once the first licence year from
 * the birth date has passed, and at most once per licence year.
 */
package com.drarotro.easycapture.core.model.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.Test;

public class LicencesInfoTest {

	/**
	 * Midnight, local time, the given number of days before today.
	 */
	private static Date daysAgo(int days) {
		return Date.from(LocalDate.now().minusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	@Test
	public void countDownIsResetOncePerLicenceYear() {
		LicencesInfo info = new LicencesInfo();
		info.setNbDocuments(40);
		assertFalse("no birth date, nothing to count from", info.resetFinalCountDown());

		info.setBirthDate(daysAgo(100));
		assertFalse("first year not over", info.resetFinalCountDown());
		assertEquals(40, info.getNbDocuments());

		// A birth date 370 days back means an anniversary has passed, so the count of 40 is reset
		// to 0.
		info.setBirthDate(daysAgo(370));
		assertTrue(info.resetFinalCountDown());
		assertEquals(0, info.getNbDocuments());

		info.setNbDocuments(3);
		assertFalse("already reset this year", info.resetFinalCountDown());
		assertEquals(3, info.getNbDocuments());

		// A last reset 380 days back falls before the latest anniversary, 370 days back, so a new
		// reset is due.
		info.setLastCountDownReset(daysAgo(380));
		assertTrue("a reset older than the last anniversary", info.resetFinalCountDown());
	}
}
