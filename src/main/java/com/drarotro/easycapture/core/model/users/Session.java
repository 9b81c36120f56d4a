/*
 * Plain Jackson bean carrying a client registration to the client; nothing is checked, so any
 * field may be null.
 */
package com.drarotro.easycapture.core.model.users;

import java.util.Calendar;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A registered client as shown to the client: login, date of registration (epoch millis in JSON), console. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Session {

	private String login;
	/**
	 * Held by reference: changing the Calendar passed in, or the one returned by getRegisterDate,
	 * also changes this session's date.
	 */
	private Calendar registerDate;
	private String consoleID;

	public Session() {
	}

	public Session(String login, Calendar registerDate, String consoleID) {
		this.login = login;
		this.registerDate = registerDate;
		this.consoleID = consoleID;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public Calendar getRegisterDate() {
		return registerDate;
	}

	public void setRegisterDate(Calendar registerDate) {
		this.registerDate = registerDate;
	}

	public String getConsoleID() {
		return consoleID;
	}

	public void setConsoleID(String consoleID) {
		this.consoleID = consoleID;
	}
}
