package com.drarotro.easycapture.core.model.exceptions;

/** A long job of the same kind is already running. */
public class OBAlreadyProcessingException extends OBException {

	public OBAlreadyProcessingException(String message) {
		super(message);
	}

	public OBAlreadyProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
