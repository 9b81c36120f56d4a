/*
 * Plain Jackson bean of a message and an ERROR_TYPE; the no-argument constructor and the setters
 * let it be read back from JSON.
 */
package models.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Body of a 500 answer for an environment fault. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CaptureError {

	private String message;
	private ERROR_TYPE type;

	/**
	 * Jackson needs it to create the object before calling the setters.
	 */
	public CaptureError() {
	}

	public CaptureError(String message, ERROR_TYPE type) {
		this.message = message;
		this.type = type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ERROR_TYPE getType() {
		return type;
	}

	public void setType(ERROR_TYPE type) {
		this.type = type;
	}
}
