/*
 * One history entry, made through the four-argument constructor when a state is reached and
 * rebuilt by Jackson through the empty constructor and the setters.
 */
package com.drarotro.easycapture.core.model.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/** One state a document reached: when, by whom, and how long the user took to reach it (ms). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocStateStatus {

	private DocumentState state;
	private Date stateDate;
	private String userId;
	private String userName;
	private long duration;

	/**
	 * Leaves stateDate null and duration 0 until the setters fill them.
	 */
	public DocStateStatus() {
	}

	/** The state reached now. */
	public DocStateStatus(String userId, String userName, DocumentState state, long duration) {
		this.userId = userId;
		this.userName = userName;
		this.state = state;
		this.duration = duration;
		// Stamped with the time of construction, not passed in, so an entry built later records
		// that later time.
		this.stateDate = new Date();
	}

	public DocumentState getState() {
		return state;
	}

	public void setState(DocumentState state) {
		this.state = state;
	}

	public Date getStateDate() {
		return stateDate;
	}

	public void setStateDate(Date stateDate) {
		this.stateDate = stateDate;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
