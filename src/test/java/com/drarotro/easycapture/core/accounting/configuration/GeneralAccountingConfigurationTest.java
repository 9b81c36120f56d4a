/*
 * Checks label formatting. A document type with its own format uses it, and other types fall back
 * to the general format. Dates follow the pattern given after the key, and absent keys are dropped
 * without leaving stray spaces.
 */
package com.drarotro.easycapture.core.accounting.configuration;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.GregorianCalendar;
import java.util.Map;

public class GeneralAccountingConfigurationTest {

	@Test
	public void labelFollowsTheFormatOfTheDocumentTypeOrTheGeneralOne() {
		GeneralAccountingConfiguration conf = new GeneralAccountingConfiguration();
		AccountingTypeConfig credit = new AccountingTypeConfig();
		credit.setDocumentType("creditNote");
		credit.setLabelFormat("Credit {THIRDPART} {START:MM/yyyy}-{END:MM/yyyy}");
		conf.getAccountingTypeConfigs().add(credit);
		Map<String, Object> values = Map.of("THIRDPART", "ACME", "INDEX", "F-12",
				"START", new GregorianCalendar(2024, 0, 1).getTime(), "END", new GregorianCalendar(2024, 2, 31).getTime());
		// invoice has no type config, so the general format gives THIRDPART and INDEX joined by
		// one space.
		assertEquals("ACME F-12", conf.formatLabel("invoice", values));
		assertEquals("Credit ACME 01/2024-03/2024", conf.formatLabel("creditNote", values));
		assertEquals("missing key leaves no blank run", "F-12", conf.formatLabel("invoice", Map.of("INDEX", "F-12")));
	}
}
