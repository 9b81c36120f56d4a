package com.drarotro.easycapture.core.input;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** How documents come in: the path is the folder they come from (for the DMS, the folder's DMS id). */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(LocalFolderInputWay.class), @JsonSubTypes.Type(DMSFolderInputWay.class),
		@JsonSubTypes.Type(DirectUploadInputWay.class)})
public abstract class InputWay {

	private String path;

	protected InputWay() {
	}

	protected InputWay(String path) {
		this.path = path;
	}

	/** The input way of a document: the one it already has, else the local folder it was found in. */
	public static InputWay getInputWay(DocumentBean bean, String sourceFolder) {
		if (bean != null && bean.getInputWay() != null) {
			return bean.getInputWay();
		}
		return sourceFolder == null ? null : new LocalFolderInputWay(sourceFolder);
	}

	/** Stored through this getter, so a subclass that derives the path stores what it derives. */
	@JsonProperty("path")
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
