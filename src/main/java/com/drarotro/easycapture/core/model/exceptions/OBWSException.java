package com.drarotro.easycapture.core.model.exceptions;

/** A web service can't complete its job. */
public class OBWSException extends OBException {

	public OBWSException(String message) {
		super(message);
	}

	public OBWSException(String message, Throwable cause) {
		super(message, cause);
	}
}
