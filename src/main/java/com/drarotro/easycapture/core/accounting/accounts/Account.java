package com.drarotro.easycapture.core.accounting.accounts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

import java.util.HashMap;
import java.util.Map;

/**
 * One account of a buyer's chart of accounts: a general account, or a personal (third-party) account attached to a
 * collective general account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Account {

	@MongoId
	@MongoObjectId
	private String id;
	private String buyerID;
	private String accountNumber;
	private String label;
	/** Collective general account of a personal account; empty for a general account. */
	private String genericAccountNumber;
	/** Kind of account the autocomplete filters on (e.g. supplier, customer, general). */
	private String type;
	/** Values of the account's additional informations, by additional information id. */
	private Map<String, String> additionalInformations = new HashMap<>();

	public Account() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBuyerID() {
		return buyerID;
	}

	public void setBuyerID(String buyerID) {
		this.buyerID = buyerID;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getGenericAccountNumber() {
		return genericAccountNumber;
	}

	public void setGenericAccountNumber(String genericAccountNumber) {
		this.genericAccountNumber = genericAccountNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, String> getAdditionalInformations() {
		return additionalInformations;
	}

	public void setAdditionalInformations(Map<String, String> additionalInformations) {
		this.additionalInformations = additionalInformations == null ? new HashMap<>() : additionalInformations;
	}
}
