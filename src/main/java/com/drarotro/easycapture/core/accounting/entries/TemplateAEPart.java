package com.drarotro.easycapture.core.accounting.entries;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One part of an entry template: the accounts one generated entry books on.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateAEPart {

	private String id;
	private String label;
	/** General (charge or product) account. */
	private String accountNumber;
	private String vatAccountNumber;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getVatAccountNumber() {
		return vatAccountNumber;
	}

	public void setVatAccountNumber(String vatAccountNumber) {
		this.vatAccountNumber = vatAccountNumber;
	}
}
