package com.drarotro.easycapture.core.model.output.dms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An item of a DMS folder: a folder or a document, told apart in JSON by the "@type" property. The DMS id is the
 * "idDMS" property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(DMSFolder.class), @JsonSubTypes.Type(DMSDocument.class)})
public abstract class DMSItem {

	private String idDMS;
	private String name;

	protected DMSItem() {
	}

	protected DMSItem(String idDMS, String name) {
		this.idDMS = idDMS;
		this.name = name;
	}

	/** The kind ("@type"), written by every mapper even where the declared type is not known, e.g. in a plain list. */
	@JsonProperty("@type")
	public String typeName() {
		return getClass().getSimpleName();
	}

	@JsonProperty("idDMS")
	public String getIDDMS() {
		return idDMS;
	}

	@JsonProperty("idDMS")
	public void setIDDMS(String idDMS) {
		this.idDMS = idDMS;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
