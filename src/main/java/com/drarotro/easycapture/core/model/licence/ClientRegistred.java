package com.drarotro.easycapture.core.model.licence;

import java.util.Calendar;
import java.util.GregorianCalendar;

import com.drarotro.easycapture.core.model.users.OBUser;

/** A client holding a seat (in memory only): its clientID, console, user, and when it registered and was last seen. */
public class ClientRegistred {

	private final String id;
	private final String consoleID;
	private final Calendar registerDate = new GregorianCalendar();
	private volatile OBUser user;
	private volatile long lastAccess = System.currentTimeMillis();

	public ClientRegistred(String id, String consoleID, OBUser user) {
		this.id = id;
		this.consoleID = consoleID == null ? "" : consoleID;
		this.user = user;
	}

	/** Marks the client as seen now, acting as this user. */
	public void touch(OBUser user) {
		this.user = user;
		this.lastAccess = System.currentTimeMillis();
	}

	public String getID() {
		return id;
	}

	public String getConsoleID() {
		return consoleID;
	}

	public Calendar getRegisterDate() {
		return registerDate;
	}

	public OBUser getUser() {
		return user;
	}

	public long getLastAccess() {
		return lastAccess;
	}
}
