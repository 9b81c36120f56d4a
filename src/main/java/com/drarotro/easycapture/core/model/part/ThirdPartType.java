package com.drarotro.easycapture.core.model.part;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/** A kind of third part (supplier, customer...); each document type names the kind of its third part. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThirdPartType {

	@MongoId
	@MongoObjectId
	private String id;
	private String name;

	public ThirdPartType() {
	}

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
}
