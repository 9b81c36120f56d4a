/*
 * A plain record that Jongo maps to and from one MongoDB document per logged action, with no
 * behaviour beyond its constructors and accessors. Entries built with the full constructor carry
 * their build time, while entries read back go through the no-argument constructor and are filled
 * field by field.
 */
package com.drarotro.easycapture.core.model.logs;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * One entry of the application log: what was done (action), on which kind of object (topic), on which object and by
 * whom. The date is the moment the entry was built.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Log {

	/**
	 * Jackson writes each constant by its name, so these names are what stored entries hold.
	 */
	public enum ACTION { ADD, UPDATE, DELETE, SPLIT, MERGE, VALIDATE, INTERPRET, ABSORPTION, REINTERPRET, SEND }

	public enum TOPIC { DOCUMENTS, GROUPS, USERS, BUYERS, THIRDPART, ACCOUNTS, TEMPLATES, APPLICATION, LICENCES }

	/**
	 * Mapped to MongoDB's _id as an ObjectId; neither constructor sets it.
	 */
	@MongoId
	@MongoObjectId
	private String id;
	private String message;
	private ACTION action;
	private TOPIC topic;
	private String objectId;
	private String userLogin;
	private Date date;

	/**
	 * Used when an entry is read back; every field stays null until set.
	 */
	public Log() {
	}

	public Log(String message, ACTION action, TOPIC topic, String objectId, String userLogin) {
		this.message = message;
		this.action = action;
		this.topic = topic;
		this.objectId = objectId;
		this.userLogin = userLogin;
		this.date = new Date();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ACTION getAction() {
		return action;
	}

	public void setAction(ACTION action) {
		this.action = action;
	}

	public TOPIC getTopic() {
		return topic;
	}

	public void setTopic(TOPIC topic) {
		this.topic = topic;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getUserLogin() {
		return userLogin;
	}

	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Replaces the build time, e.g. when a stored entry is read back.
	 */
	public void setDate(Date date) {
		this.date = date;
	}
}
