/*
 * Describes a delimited text export: its separator, text qualifier, header flag and ordered column
 * list, with the csv extension set at construction. The column list also gives the variables the
 * export needs bound.
 */
package com.drarotro.easycapture.core.accounting.template.export;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Export to a delimited text file, one entry line per row, one variable per column.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountingExportTemplateTxtCSV extends AccountingExportTemplate {

	private String separator = ";";
	/** Put around text values; empty for none. */
	private String textQualifier = "\"";
	/** Write the column titles as first row. */
	private boolean header = true;
	private List<ExportColumn> columns = new ArrayList<>();

	public AccountingExportTemplateTxtCSV() {
		setExtension("csv");
	}

	@Override
	public List<String> getVariablesToBind() {
		// Columns with no variable are skipped and repeats are kept once, in order of first use:
		// columns bound to DEBIT, CREDIT, DEBIT yield DEBIT, CREDIT.
		return columns.stream().map(ExportColumn::getIdToBind).filter(Objects::nonNull).distinct().collect(Collectors.toList());
	}

	@Override
	public ExportType getExportType() {
		return ExportType.FILE_SERVER_GENERATED;
	}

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

	public boolean isHeader() {
		return header;
	}

	public void setHeader(boolean header) {
		this.header = header;
	}

	public List<ExportColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<ExportColumn> columns) {
		// A null list becomes an empty one, so getVariablesToBind can always stream it.
		this.columns = columns == null ? new ArrayList<>() : columns;
	}
}
