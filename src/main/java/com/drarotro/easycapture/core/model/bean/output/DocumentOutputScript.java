package com.drarotro.easycapture.core.model.bean.output;

import com.drarotro.easycapture.core.model.output.OutputType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The run of the output script on a document; its result is reported from outside (WSConnectors.saveDocumentExportResult). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentOutputScript extends DocumentOutput {

	@Override
	public OutputType getOutputKey() {
		return OutputType.SCRIPT;
	}
}
