/*
 * Checks how a ThirdPart merges values by index name, reports being empty, exposes keywords taken
 * from its keyword values, and keeps its list of account entry templates matched by id.
 */
package com.drarotro.easycapture.core.model.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.model.part.keyword.ThirdPartKeyword;
import com.drarotro.easycapture.core.model.part.value.KeywordValueInfo;
import com.drarotro.easycapture.core.model.part.value.ValueInfo;
import org.junit.Test;

public class ThirdPartTest {

	@Test
	public void valuesAreFoundAndMergedByIndexAndKeywordValuesGiveThePartKeywords() {
		ThirdPart part = new ThirdPart("SUPPLIER");
		part.setId("5f1d7f1e2a3b4c5d6e7f8091");
		part.setValues(new ArrayList<>(Arrays.asList(new ValueInfo("vat", " ", null))));
		// A value holding only a blank counts as empty.
		assertTrue(part.knowIfEmpty());
		// The vat update replaces the blank entry rather than adding another, and the keyword
		// value is added, giving two values.
		part.updateValues(Arrays.asList(new ValueInfo("vat", "FR12", "FR 12"), new KeywordValueInfo("kw", Arrays.asList(new ThirdPartKeyword("ACME", null, null, "S")))));
		assertFalse(part.knowIfEmpty());
		assertEquals(2, part.getValues().size());
		assertEquals("FR12", ((ValueInfo) part.getValueInfo("vat")).getValue());
		// An index name with no value gives null.
		assertNull(part.getValueInfo("siret"));
		assertEquals("ACME", part.getKeywords().get(0).getKeyword());
		// Keywords read from the part carry the part's own id as their third-party id, though the
		// keyword was built without one.
		assertEquals("5f1d7f1e2a3b4c5d6e7f8091", part.getKeywords().get(0).getThirdPartID());
	}

	private static TemplateAccountEntry entry(String id, String name) {
		TemplateAccountEntry entry = new TemplateAccountEntry();
		entry.setId(id);
		entry.setName(name);
		return entry;
	}

	@Test
	public void entryTemplatesAreKeptAddedAndReplacedById() {
		ThirdPart part = new ThirdPart();
		part.setTemplateAccountEntry(new ArrayList<>(Arrays.asList(entry("a", "A"), entry("b", "B"))));
		// Expected result: a is dropped as not in the kept list, B2 is ignored because b already
		// exists, c appears once, and b ends named B3; the test also fixes the order, C then B3.
		part.keepTemplateAccountEntry(Arrays.asList(entry("b", "B"), entry("c", "C")));
		part.addMissingTemplateAccountEntry(Arrays.asList(entry("b", "B2"), entry("c", "C")));
		part.replaceOrAddTemplateAccountEntry(entry("b", "B3"));
		assertEquals(Arrays.asList("C", "B3"), part.getTemplateAccountEntry().stream().map(TemplateAccountEntry::getName).collect(Collectors.toList()));
	}
}
