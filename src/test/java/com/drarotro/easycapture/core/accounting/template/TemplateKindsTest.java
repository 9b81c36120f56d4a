/*
 * Round-trips every default export and import template, plus a script export and an SQL import,
 * through Jackson. Each must return as the same subclass with identical JSON. Each default set
 * must hold exactly one template marked used.
 */
package com.drarotro.easycapture.core.accounting.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateScript;
import com.drarotro.easycapture.core.accounting.template.export.AccountsTemplateExportDefault;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportBDDSQL;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportDefault;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TemplateKindsTest {

	private final ObjectMapper mapper = new ObjectMapper();

	@Test
	public void everyKindComesBackAsItsSubclassWithItsSettings() throws Exception {
		AccountingExportTemplateScript script = new AccountingExportTemplateScript();
		// The Mustache script mixes escaped, triple-brace and ampersand variables, a comment and a
		// repeated variable inside a lines section. getVariablesToBind lists each variable once,
		// in order of first use, without the section or comment tags.
		script.setScript("{{#lines}}{{ACCOUNT_VARIABLE}};{{{LABEL_VARIABLE}}};{{! note}}{{&DEBIT_VARIABLE}}{{ACCOUNT_VARIABLE}}{{/lines}}");
		List<AccountingExportTemplate> exports = new ArrayList<>(AccountsTemplateExportDefault.getDefaultExportTemplates());
		exports.add(script);
		for (AccountingExportTemplate t : exports) {
			String json = mapper.writeValueAsString(t);
			// The derived variable list is never written, so it cannot disagree with the script
			// when read back.
			assertFalse(json.contains("variablesToBind"));
			AccountingExportTemplate back = mapper.readValue(json, AccountingExportTemplate.class);
			assertEquals(t.getClass(), back.getClass());
			// Comparing the read object's tree with the written JSON shows that no setting is lost
			// or changed by the round trip.
			assertEquals(mapper.readTree(json), mapper.valueToTree(back));
		}
		assertEquals(List.of("ACCOUNT_VARIABLE", "LABEL_VARIABLE", "DEBIT_VARIABLE"), script.getVariablesToBind());

		AccountsTemplateImportBDDSQL sql = new AccountsTemplateImportBDDSQL();
		sql.setQuery("SELECT num, lib FROM accounts");
		List<AccountsTemplateImport> imports = new ArrayList<>(AccountsTemplateImportDefault.getDefaultImportTemplates());
		imports.add(sql);
		for (AccountsTemplateImport t : imports) {
			String json = mapper.writeValueAsString(t);
			AccountsTemplateImport back = mapper.readValue(json, AccountsTemplateImport.class);
			assertEquals(t.getClass(), back.getClass());
			assertEquals(mapper.readTree(json), mapper.valueToTree(back));
		}
	}

	@Test
	public void defaultsHoldOneUsedTemplateOfEachSet() {
		assertEquals(1, AccountsTemplateExportDefault.getDefaultExportTemplates().stream().filter(AccountingExportTemplate::isUsed).count());
		assertEquals(1, AccountsTemplateImportDefault.getDefaultImportTemplates().stream().filter(AccountsTemplateImport::isUsed).count());
	}
}
