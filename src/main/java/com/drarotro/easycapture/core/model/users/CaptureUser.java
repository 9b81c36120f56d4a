package com.drarotro.easycapture.core.model.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A user known only to this server. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CaptureUser extends OBUser {

	public CaptureUser() {
	}

	/** @param plainPassword kept as its salted hash (none when null) */
	public CaptureUser(String login, String plainPassword) {
		super(login, plainPassword);
	}
}
