package com.drarotro.easycapture.core.model.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A free value of a buyer, which an output can send in place of an index of the same id. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdditionalInformation {

	private String id;
	private String label;
	private String value;

	public AdditionalInformation() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
