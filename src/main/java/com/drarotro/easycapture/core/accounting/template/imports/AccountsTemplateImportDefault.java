package com.drarotro.easycapture.core.accounting.template.imports;

import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The import templates seeded when none exist.
 */
public final class AccountsTemplateImportDefault {

	private AccountsTemplateImportDefault() {
	}

	/**
	 * A CSV template (the one used: number, label, collective account in the first three columns after one header
	 * row), an XML template (account elements under the root, with number, label and genericAccountNumber children)
	 * and one template per Sage kind.
	 */
	public static Collection<AccountsTemplateImport> getDefaultImportTemplates() {
		AccountsTemplateImportTxtCSV csv = new AccountsTemplateImportTxtCSV();
		csv.setName("CSV");
		csv.setUsed(true);
		csv.setMapping(new HashMap<>(Map.of("accountNumber", "0", "label", "1", "genericAccountNumber", "2")));
		AccountsTemplateImportXML xml = new AccountsTemplateImportXML();
		xml.setName("XML");
		xml.setAccountPath("/accounts/account");
		xml.setMapping(new HashMap<>(Map.of("accountNumber", "number", "label", "label", "genericAccountNumber", "genericAccountNumber")));
		AccountsTemplateImportSageOM sageOM = new AccountsTemplateImportSageOM();
		sageOM.setName("Sage OM");
		AccountsTemplateImportSageOMC sageOMC = new AccountsTemplateImportSageOMC();
		sageOMC.setName("Sage OMC");
		return List.of(csv, xml, sageOM, sageOMC);
	}
}
