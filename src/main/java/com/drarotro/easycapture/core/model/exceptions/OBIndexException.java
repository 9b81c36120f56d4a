package com.drarotro.easycapture.core.model.exceptions;

/** An index or the template holding it can't be found or changed. */
public class OBIndexException extends OBException {

	public OBIndexException(String message) {
		super(message);
	}

	public OBIndexException(String message, Throwable cause) {
		super(message, cause);
	}
}
