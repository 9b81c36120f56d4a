package com.drarotro.easycapture.core.accounting.template.imports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Import from an XML file: one element per account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountsTemplateImportXML extends AccountsTemplateImport {

	/** XPath of the account elements. */
	private String accountPath;

	public String getAccountPath() {
		return accountPath;
	}

	public void setAccountPath(String accountPath) {
		this.accountPath = accountPath;
	}
}
