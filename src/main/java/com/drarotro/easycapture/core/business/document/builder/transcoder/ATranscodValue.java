package com.drarotro.easycapture.core.business.document.builder.transcoder;

import com.drarotro.easycapture.core.business.document.builder.transcoder.override.OverrideTranscodValue;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * One line of a transcoding table: a value found for an index ({@link #getValue()}) is replaced by
 * {@link #getTranscodValue()}, for the documents of one source (a third party, a buyer, or the whole
 * application) and one template (none: every template).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(TranscodValue.class), @JsonSubTypes.Type(OverrideTranscodValue.class)})
public abstract class ATranscodValue {

	/** Level of a table, from the narrowest to the widest. */
	public enum CONTEXT_SOURCE { THIRDPART, BUYER, APPLICATION }

	@MongoId
	@MongoObjectId
	private String id;
	private CONTEXT_SOURCE context;
	private String idSource;
	private String idParentTemplate;
	private String idExtractor;
	private String value;
	private String transcodValue;

	protected ATranscodValue() {
	}

	protected ATranscodValue(CONTEXT_SOURCE context, String idSource, String idParentTemplate, String idExtractor, String value, String transcodValue) {
		this.context = context;
		this.idSource = idSource;
		this.idParentTemplate = idParentTemplate;
		this.idExtractor = idExtractor;
		this.value = value;
		this.transcodValue = transcodValue;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public CONTEXT_SOURCE getContext() {
		return context;
	}

	public void setContext(CONTEXT_SOURCE context) {
		this.context = context;
	}

	public String getIdSource() {
		return idSource;
	}

	public void setIdSource(String idSource) {
		this.idSource = idSource;
	}

	public String getIdParentTemplate() {
		return idParentTemplate;
	}

	public void setIdParentTemplate(String idParentTemplate) {
		this.idParentTemplate = idParentTemplate;
	}

	public String getIdExtractor() {
		return idExtractor;
	}

	public void setIdExtractor(String idExtractor) {
		this.idExtractor = idExtractor;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTranscodValue() {
		return transcodValue;
	}

	public void setTranscodValue(String transcodValue) {
		this.transcodValue = transcodValue;
	}
}
