package com.drarotro.easycapture.core.model.part;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * What a buyer and a third part share: the stored id, the name and the accounting status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AThirdPart {

	/** STANDBY: the part has lost its accounting accounts (e.g. after the buyer's accounts were deleted). */
	public enum STATUS_CORPORATE { ACTIVE, STANDBY }

	@MongoId
	@MongoObjectId
	public String id;
	private String name;
	private STATUS_CORPORATE status;

	public String getId() {
		return id;
	}

	/** An empty id is kept as null (not yet stored), as MongoDB ids cannot be empty. */
	public void setId(String id) {
		this.id = id == null || id.isEmpty() ? null : id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public STATUS_CORPORATE getStatus() {
		return status;
	}

	public void setStatus(STATUS_CORPORATE status) {
		this.status = status;
	}
}
