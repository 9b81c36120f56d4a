package com.drarotro.easycapture.core.model.exceptions;

/** An object like the one being saved already exists. */
public class OBSimilarObjectException extends OBException {

	public OBSimilarObjectException(String message) {
		super(message);
	}

	public OBSimilarObjectException(String message, Throwable cause) {
		super(message, cause);
	}
}
