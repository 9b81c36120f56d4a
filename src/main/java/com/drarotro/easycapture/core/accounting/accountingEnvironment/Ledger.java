package com.drarotro.easycapture.core.accounting.accountingEnvironment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * An accounting journal (purchases, sales...) of a buyer; embedded in the buyer and in each account entry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ledger {

	private String name;
	private String code;
	/** Id of the LedgerType of this journal. */
	private String ledgerType;

	public Ledger() {
	}

	public Ledger(String name, String code, String ledgerType) {
		this.name = name;
		this.code = code;
		this.ledgerType = ledgerType;
	}

	/** True when the other ledger has the same name, code and type (used to deduplicate the copies embedded in entries). */
	public boolean isEqualsValues(Ledger other) {
		return other != null && Objects.equals(name, other.name) && Objects.equals(code, other.code)
				&& Objects.equals(ledgerType, other.ledgerType);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLedgerType() {
		return ledgerType;
	}

	public void setLedgerType(String ledgerType) {
		this.ledgerType = ledgerType;
	}
}
