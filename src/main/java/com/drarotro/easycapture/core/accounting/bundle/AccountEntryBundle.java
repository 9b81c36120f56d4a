/*
 * Gathers, for export, the entries of one buyer, financial period and ledger, with a state from
 * STATE and its creation and export dates; the entries are full embedded copies, each carrying its
 * own period and ledger.
 */
package com.drarotro.easycapture.core.accounting.bundle;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The entries of one buyer, financial period and ledger that are exported together.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountEntryBundle {

	public enum STATE {
		/** Holds no entry yet. */
		EMPTY,
		/** Open: receives the entries validated for its period and ledger. */
		CURRENT,
		/** Handed to a client that writes the export itself; waits for its result. */
		IN_PROGRESS,
		EXPORTED,
		FAILED
	}

	/**
	 * Kept as a String here and stored as a MongoDB ObjectId by Jongo.
	 */
	@MongoId
	@MongoObjectId
	private String id;
	private String buyerID;
	/**
	 * An embedded copy; FinancialPeriod.isEqualsValues compares such copies by their two dates.
	 */
	private FinancialPeriod financialPeriod;
	/**
	 * An embedded copy; Ledger.isEqualsValues compares name, code and type.
	 */
	private Ledger ledger;
	/**
	 * A new bundle starts EMPTY.
	 */
	private STATE state = STATE.EMPTY;
	/**
	 * Never null: the field starts empty and the setter turns null into an empty list.
	 */
	private List<AccountEntry> listAccountEntries = new ArrayList<>();
	private Date creationDate;
	/**
	 * Null until set; nothing in this class fills either date.
	 */
	private Date exportDate;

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

	public FinancialPeriod getFinancialPeriod() {
		return financialPeriod;
	}

	public void setFinancialPeriod(FinancialPeriod financialPeriod) {
		this.financialPeriod = financialPeriod;
	}

	public Ledger getLedger() {
		return ledger;
	}

	public void setLedger(Ledger ledger) {
		this.ledger = ledger;
	}

	public STATE getState() {
		return state;
	}

	public void setState(STATE state) {
		this.state = state;
	}

	public List<AccountEntry> getListAccountEntries() {
		return listAccountEntries;
	}

	public void setListAccountEntries(List<AccountEntry> listAccountEntries) {
		this.listAccountEntries = listAccountEntries == null ? new ArrayList<>() : listAccountEntries;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getExportDate() {
		return exportDate;
	}

	public void setExportDate(Date exportDate) {
		this.exportDate = exportDate;
	}
}
