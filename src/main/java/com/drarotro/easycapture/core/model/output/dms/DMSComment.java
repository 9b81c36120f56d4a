package com.drarotro.easycapture.core.model.output.dms;

import java.util.Date;

import com.drarotro.easycapture.core.model.users.DMSUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A comment on a DMS document; an id of zero or less marks a comment the DMS does not hold yet. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSComment {

	private int id;
	private String text;
	private Date date;
	private DMSUser author;

	public DMSComment() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public DMSUser getAuthor() {
		return author;
	}

	public void setAuthor(DMSUser author) {
		this.author = author;
	}
}
