package com.drarotro.easycapture.core.model.exceptions;

/** Base of the application's checked exceptions. */
public class OBException extends Exception {

	public OBException(String message) {
		super(message);
	}

	public OBException(String message, Throwable cause) {
		super(message, cause);
	}
}
