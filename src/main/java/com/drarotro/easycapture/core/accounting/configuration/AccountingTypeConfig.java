package com.drarotro.easycapture.core.accounting.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Accounting settings of one document type. Compared by value (it is used as a map key).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountingTypeConfig {

	/** How the DMS validation state of a document weighs on the export of its entries. */
	public enum CheckingType {
		/** A document whose DMS task or workflow is not validated blocks the export. */
		LOCK,
		/** The state is only reported. */
		WARNING
	}

	/** Id of the DocumentType these settings apply to. */
	private String documentType;
	/** Check the DMS validation of the documents before exporting their entries. */
	private boolean lockAccountingExport;
	/** DMS task (or workflow) that must be validated. */
	private String workflowTask;
	private CheckingType checkingType = CheckingType.LOCK;
	private ColumnsToDisplay columnsToDisplay = new ColumnsToDisplay();
	/** Label format of the entries of this type; empty keeps the general one. */
	private String labelFormat;
	/**
	 * Ids of the indexes the entry builder reads, by role (DATE, PIECE_NUMBER, TOTAL_EXCL_TAX, VAT, VAT_RATE,
	 * TOTAL_INCL_TAX); a role missing here is read from the index of the role's name.
	 */
	private Map<String, String> entryIndexes = new HashMap<>();

	/** The id of the index holding the role's value. */
	public String getEntryIndexID(String role) {
		String id = entryIndexes.get(role);
		return id == null || id.isEmpty() ? role : id;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public boolean getLockAccountingExport() {
		return lockAccountingExport;
	}

	public void setLockAccountingExport(boolean lockAccountingExport) {
		this.lockAccountingExport = lockAccountingExport;
	}

	public String getWorkflowTask() {
		return workflowTask;
	}

	public void setWorkflowTask(String workflowTask) {
		this.workflowTask = workflowTask;
	}

	public CheckingType getCheckingType() {
		return checkingType;
	}

	public void setCheckingType(CheckingType checkingType) {
		this.checkingType = checkingType;
	}

	public ColumnsToDisplay getColumnsToDisplay() {
		return columnsToDisplay;
	}

	public void setColumnsToDisplay(ColumnsToDisplay columnsToDisplay) {
		this.columnsToDisplay = columnsToDisplay;
	}

	public String getLabelFormat() {
		return labelFormat;
	}

	public void setLabelFormat(String labelFormat) {
		this.labelFormat = labelFormat;
	}

	public Map<String, String> getEntryIndexes() {
		return entryIndexes;
	}

	public void setEntryIndexes(Map<String, String> entryIndexes) {
		this.entryIndexes = entryIndexes == null ? new HashMap<>() : entryIndexes;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AccountingTypeConfig)) {
			return false;
		}
		AccountingTypeConfig c = (AccountingTypeConfig) o;
		return lockAccountingExport == c.lockAccountingExport && checkingType == c.checkingType
				&& Objects.equals(documentType, c.documentType) && Objects.equals(workflowTask, c.workflowTask)
				&& Objects.equals(columnsToDisplay, c.columnsToDisplay) && Objects.equals(labelFormat, c.labelFormat)
				&& Objects.equals(entryIndexes, c.entryIndexes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(documentType, lockAccountingExport, workflowTask, checkingType, columnsToDisplay, labelFormat, entryIndexes);
	}
}
