package com.drarotro.easycapture.core.business.document.builder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** An index of a template: a simple index, a repeated group, an article-line table or a scripted index. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(DocIndexExtractorImpl.class), @JsonSubTypes.Type(DocIndexExtractorSimpleGroup.class),
		@JsonSubTypes.Type(DocIndexArticleLine.class), @JsonSubTypes.Type(DocIndexScriptExtractor.class)})
public abstract class DocIndexExtractor {

	private String id;
	private String docIndexName;
	private boolean isActivated = true;
	private boolean isCaptured = true;

	public boolean IsActivated() {
		return isActivated;
	}

	/** Whether the engine looks for the index on the document (otherwise it is typed in by hand). */
	public boolean IsCaptured() {
		return isCaptured;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDocIndexName() {
		return docIndexName;
	}

	public void setDocIndexName(String docIndexName) {
		this.docIndexName = docIndexName;
	}

	public boolean getIsActivated() {
		return isActivated;
	}

	public void setIsActivated(boolean isActivated) {
		this.isActivated = isActivated;
	}

	public boolean getIsCaptured() {
		return isCaptured;
	}

	public void setIsCaptured(boolean isCaptured) {
		this.isCaptured = isCaptured;
	}
}
