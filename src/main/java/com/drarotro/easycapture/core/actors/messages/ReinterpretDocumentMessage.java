package com.drarotro.easycapture.core.actors.messages;

import com.drarotro.easycapture.core.input.InputWay;

/** Sends a DMS document of an error folder back to absorption through its input way. */
public class ReinterpretDocumentMessage {

	/** The DMS id of the document. */
	public final String documentPath;
	/** The DMS id of the error folder holding it. */
	public final String errorFolderIdDMS;
	public final InputWay inputWay;

	public ReinterpretDocumentMessage(String documentPath, String errorFolderIdDMS, InputWay inputWay) {
		this.documentPath = documentPath;
		this.errorFolderIdDMS = errorFolderIdDMS;
		this.inputWay = inputWay;
	}
}
