package com.drarotro.easycapture.core.model.connectors;

import com.drarotro.easycapture.core.model.connectors.output.WindowsFolder;
import com.drarotro.easycapture.core.model.output.script.ScriptConnector;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * An output connector; its kind is its class (a folder export or a script), kept in JSON and in MongoDB by the
 * "@type" property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(WindowsFolder.class), @JsonSubTypes.Type(ScriptConnector.class)})
public abstract class AConnector {

	@MongoId
	@MongoObjectId
	private String id;
	private boolean activated;

	protected AConnector() {
	}

	protected AConnector(String id, boolean activated) {
		this.id = id;
		this.activated = activated;
	}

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

	public boolean getActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}
}
