package com.drarotro.easycapture.core.model.output.dms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A DMS document; its name has no extension, the extension (e.g. "pdf") is kept apart. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSDocument extends DMSItem {

	private String extension;

	public DMSDocument() {
	}

	public DMSDocument(String idDMS, String name, String extension) {
		super(idDMS, name);
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}
}
