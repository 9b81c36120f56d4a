package com.drarotro.easycapture.core.model.exceptions;

/** A file can't be read, moved or written. */
public class OBFileException extends OBException {

	public OBFileException(String message) {
		super(message);
	}

	public OBFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
