package com.drarotro.easycapture.core.dao.bean;

/**
 * A database operation could not be done. Unchecked, so DAO callers handle it only where they
 * choose to.
 */
public class DaoDatabaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DaoDatabaseException(String message) {
		super(message);
	}

	public DaoDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
