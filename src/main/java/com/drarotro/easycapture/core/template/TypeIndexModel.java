/*
 * Holds one suggested index model as a Mongo document, mapped by Jackson with unknown stored
 * fields ignored; its getters and setters do no checks.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/** A model offered for a new index: its name, type and the regular expression of its values. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TypeIndexModel {

	/**
	 * Stored in Mongo as an ObjectId and handled here as its hex string.
	 */
	@MongoId
	@MongoObjectId
	private String id;
	private String name;
	private DocIndexType docIndexType;
	/**
	 * Kept as plain text; nothing here compiles or checks it.
	 */
	private String regex;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DocIndexType getDocIndexType() {
		return docIndexType;
	}

	public void setDocIndexType(DocIndexType docIndexType) {
		this.docIndexType = docIndexType;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}
}
