package com.drarotro.common;

/** Answer of the seat check: only OK lets a request through. */
public enum LicenceResult {
	OK, INVALID_LICENCE, NO_LICENCE, INVALID_USER, TOO_MANY_CONNECTION
}
