package com.drarotro.easycapture.core.accounting.template.export;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A column of a text/CSV export: its header and the export variable it holds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportColumn {

	private String title;
	/** ExportVariableModel idToBind of the value. */
	private String idToBind;

	public ExportColumn() {
	}

	public ExportColumn(String title, String idToBind) {
		this.title = title;
		this.idToBind = idToBind;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIdToBind() {
		return idToBind;
	}

	public void setIdToBind(String idToBind) {
		this.idToBind = idToBind;
	}
}
