package com.drarotro.common.tools.ocr;

/**
 * An OCR engine failed on a page or could not run. Unchecked, so that it leaves the image inputs
 * through callers that only declare IOException and reaches the capture actor, which retries it.
 */
public class OcrException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OcrException(String message) {
		super(message);
	}

	public OcrException(String message, Throwable cause) {
		super(message, cause);
	}
}
