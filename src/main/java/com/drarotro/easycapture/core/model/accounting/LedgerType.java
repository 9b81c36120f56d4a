package com.drarotro.easycapture.core.model.accounting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * A kind of accounting ledger (purchases, sales...); a buyer's ledgers refer to it by id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LedgerType {

	@MongoId
	@MongoObjectId
	private String id;
	private String name;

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
