/*
 * Text variant of AValueInfo and the base of DetectedValueInfo, which adds where the value was
 * read and compares by id and value.
 */
package com.drarotro.easycapture.core.model.part.value;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A text value: the cleaned value and the raw text it was read from. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValueInfo extends AValueInfo {

	private String value;
	private String rawValue;

	public ValueInfo() {
	}

	public ValueInfo(String id, String value, String rawValue) {
		super(id);
		this.value = value;
		this.rawValue = rawValue;
	}

	@JsonIgnore
	@Override
	public boolean isEmpty() {
		// Only the cleaned value decides: whitespace such as " " counts as empty, and rawValue is
		// not looked at.
		return value == null || value.trim().isEmpty();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRawValue() {
		return rawValue;
	}

	public void setRawValue(String rawValue) {
		this.rawValue = rawValue;
	}
}
