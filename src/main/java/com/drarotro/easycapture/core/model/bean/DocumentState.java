package com.drarotro.easycapture.core.model.bean;

/** Life cycle of a document. */
public enum DocumentState {
	DOCUMENT_TYPE_DONE(false), WORKFLOW_DONE(false), REINTERPRETATION(false), SEND_IN_PROGRESS(false),
	VIDEOCODAGE_DONE(true), ENTRY_DONE(true), ANALYTICAL_BREAKDOWN_DONE(true), DOCUMENT_FINAL(true),
	EXTENSION_ERROR(false), PROCESS_ERROR(false), OCR_ERROR(false), UNKNOWN_ERROR(false), MISSING_BEAN_ERROR(false);

	private final boolean videocodagePassed;

	DocumentState(boolean videocodagePassed) {
		this.videocodagePassed = videocodagePassed;
	}

	/** True once the document was validated by video coding (and it is not being sent). */
	public boolean isVideocodagePassed() {
		return videocodagePassed;
	}
}
