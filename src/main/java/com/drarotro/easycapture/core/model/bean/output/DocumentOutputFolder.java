/*
 * Marks a document's export to the output folder; it adds no data of its own, only the FOLDER key.
 */
package com.drarotro.easycapture.core.model.bean.output;

import com.drarotro.easycapture.core.model.output.OutputType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The export of a document to the output folder. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentOutputFolder extends DocumentOutput {

	/**
	 * Leaves the state null until setState is called.
	 */
	public DocumentOutputFolder() {
	}

	public DocumentOutputFolder(STATE state) {
		super(state);
	}

	@Override
	public OutputType getOutputKey() {
		return OutputType.FOLDER;
	}
}
