/*
 * Adds the DMS account data (full name, e-mail, account id) to the common user fields; it is
 * written with "@type" DMSUser, and USER_DISPLAY opens the DMS display only to users of this type.
 */
package com.drarotro.easycapture.core.model.users;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A user known to the DMS, linked to its DMS account by idDMSUser. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSUser extends OBUser {

	private String fullName;
	private String email;
	private String idDMSUser;

	public DMSUser() {
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getIdDMSUser() {
		return idDMSUser;
	}

	public void setIdDMSUser(String idDMSUser) {
		this.idDMSUser = idDMSUser;
	}
}
