package com.drarotro.easycapture.core.accounting.template.imports.txtcsv;

import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Import from a delimited text file: one account per row.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountsTemplateImportTxtCSV extends AccountsTemplateImport {

	private String separator = ";";
	/** Put around text values; empty for none. */
	private String textQualifier = "\"";
	/** Rows skipped at the top of the file. */
	private int nbHeaderLines = 1;

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getTextQualifier() {
		return textQualifier;
	}

	public void setTextQualifier(String textQualifier) {
		this.textQualifier = textQualifier;
	}

	public int getNbHeaderLines() {
		return nbHeaderLines;
	}

	public void setNbHeaderLines(int nbHeaderLines) {
		this.nbHeaderLines = nbHeaderLines;
	}
}
