package com.drarotro.easycapture.core.model.exceptions;

/** A document too large to be handled in one piece can't be split or merged. */
public class OBLargeDocumentException extends OBException {

	public OBLargeDocumentException(String message) {
		super(message);
	}

	public OBLargeDocumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
