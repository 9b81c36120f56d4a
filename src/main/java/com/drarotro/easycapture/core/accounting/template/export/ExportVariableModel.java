/*
 * Describes one variable an export template can use: an id, a display label, the key templates
 * bind it with, and the context naming the object its value is read from.
 */
package com.drarotro.easycapture.core.accounting.template.export;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A variable an export template can bind, and the object its value is read from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportVariableModel {

	public enum CONTEXT_VARIABLE { DOCUMENT, BUYER, ENTRY, THIRDPART, BUNDLE, FINANCIALPERIOD, LEDGER, ACCOUNT, ANALYTICALBREAKDOWN }

	private String idVariable;
	private String label;
	/** The key templates bind the value with. */
	private String idToBind;
	/**
	 * Which of the export's objects supplies the value, one of the CONTEXT_VARIABLE kinds such as
	 * ENTRY or LEDGER.
	 */
	private CONTEXT_VARIABLE context;

	/**
	 * The no-argument constructor lets Jackson build instances when reading; unknown properties
	 * are ignored.
	 */
	public ExportVariableModel() {
	}

	public ExportVariableModel(String idVariable, String label, String idToBind, CONTEXT_VARIABLE context) {
		this.idVariable = idVariable;
		this.label = label;
		this.idToBind = idToBind;
		this.context = context;
	}

	public String getIdVariable() {
		return idVariable;
	}

	public void setIdVariable(String idVariable) {
		this.idVariable = idVariable;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getIdToBind() {
		return idToBind;
	}

	public void setIdToBind(String idToBind) {
		this.idToBind = idToBind;
	}

	public CONTEXT_VARIABLE getContext() {
		return context;
	}

	public void setContext(CONTEXT_VARIABLE context) {
		this.context = context;
	}
}
