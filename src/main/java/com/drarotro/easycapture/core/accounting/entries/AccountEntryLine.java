package com.drarotro.easycapture.core.accounting.entries;

import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AnalyticalVentilation;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One debit or credit line of an account entry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountEntryLine {

	/** What the line books: the third party's total, a general (charge or product) amount, or VAT. */
	public enum LINE_TYPE { THIRDPART, GENERAL, VAT }

	private LINE_TYPE type;
	private String accountNumber;
	/** Personal (third-party) account, on third-party lines. */
	private String personalAccountNumber;
	private String label;
	private double debit;
	private double credit;
	private double vatRate;
	private List<AnalyticalVentilation> ventilations = new ArrayList<>();
	/** Values of the user columns of the entry grid, by column key. */
	private Map<String, String> additionalColumns = new HashMap<>();

	/** The amount the line books, whichever side it is on. */
	@JsonIgnore
	public double getAmount() {
		return Math.abs(debit - credit);
	}

	/** A line with no account and no amount. */
	@JsonIgnore
	public boolean isEmpty() {
		return (accountNumber == null || accountNumber.isBlank()) && (personalAccountNumber == null || personalAccountNumber.isBlank())
				&& debit == 0 && credit == 0;
	}

	public LINE_TYPE getType() {
		return type;
	}

	public void setType(LINE_TYPE type) {
		this.type = type;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getPersonalAccountNumber() {
		return personalAccountNumber;
	}

	public void setPersonalAccountNumber(String personalAccountNumber) {
		this.personalAccountNumber = personalAccountNumber;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public double getDebit() {
		return debit;
	}

	public void setDebit(double debit) {
		this.debit = debit;
	}

	public double getCredit() {
		return credit;
	}

	public void setCredit(double credit) {
		this.credit = credit;
	}

	public double getVatRate() {
		return vatRate;
	}

	public void setVatRate(double vatRate) {
		this.vatRate = vatRate;
	}

	public List<AnalyticalVentilation> getVentilations() {
		return ventilations;
	}

	public void setVentilations(List<AnalyticalVentilation> ventilations) {
		this.ventilations = ventilations == null ? new ArrayList<>() : ventilations;
	}

	public Map<String, String> getAdditionalColumns() {
		return additionalColumns;
	}

	public void setAdditionalColumns(Map<String, String> additionalColumns) {
		this.additionalColumns = additionalColumns == null ? new HashMap<>() : additionalColumns;
	}
}
