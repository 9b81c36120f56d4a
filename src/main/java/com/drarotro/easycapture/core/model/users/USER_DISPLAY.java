package com.drarotro.easycapture.core.model.users;

/** Which documents a client shows: the capture's own, or those of the DMS. */
public enum USER_DISPLAY {
	CAPTURE, DMS;

	/** @return the display named (any case) by the client; CAPTURE for any other text */
	public static USER_DISPLAY getValueFromWS(String source) {
		return source != null && DMS.name().equalsIgnoreCase(source.trim()) ? DMS : CAPTURE;
	}

	/** The DMS display is only for DMS users. */
	public boolean isAccessibleFrom(OBUser user) {
		return this == CAPTURE || user instanceof DMSUser;
	}
}
