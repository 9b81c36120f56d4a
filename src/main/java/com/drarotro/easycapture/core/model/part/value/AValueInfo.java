package com.drarotro.easycapture.core.model.part.value;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A third-part value for one index of the third-part template (the id is the index id). Its kind is kept in JSON and
 * MongoDB by the "@type" property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(ValueInfo.class), @JsonSubTypes.Type(DetectedValueInfo.class), @JsonSubTypes.Type(KeywordValueInfo.class)})
public abstract class AValueInfo {

	private String id;

	protected AValueInfo() {
	}

	protected AValueInfo(String id) {
		this.id = id;
	}

	/** True when the value holds nothing. */
	@JsonIgnore
	public abstract boolean isEmpty();

	/** The kind ("@type"), written by every mapper even where the declared type is not known, e.g. in a plain list. */
	@JsonProperty("@type")
	public String typeName() {
		return getClass().getSimpleName();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
