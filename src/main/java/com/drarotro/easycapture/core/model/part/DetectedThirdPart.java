/*
 * Plain Jackson bean that carries what detection found for one third part: its id, name, type id
 * and a list of DetectedValueInfo values. It has no logic beyond its getters and setters.
 */
package com.drarotro.easycapture.core.model.part;

import java.util.ArrayList;
import java.util.List;

import com.drarotro.easycapture.core.model.part.value.DetectedValueInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The third-part values read on a document, one per index of the third-part template (empty when not found).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetectedThirdPart {

	private String id;
	private String name;
	private String thirdPartTypeID;
	/**
	 * Starts as an empty list for the no-argument constructor that Jackson uses. The four-argument
	 * constructor and setValues store the caller's own list reference, so this field can become
	 * null, and later changes to that list show here.
	 */
	private List<DetectedValueInfo> values = new ArrayList<>();

	public DetectedThirdPart() {
	}

	public DetectedThirdPart(String id, String name, String thirdPartTypeID, List<DetectedValueInfo> values) {
		this.id = id;
		this.name = name;
		this.thirdPartTypeID = thirdPartTypeID;
		this.values = values;
	}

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

	public String getThirdPartTypeID() {
		return thirdPartTypeID;
	}

	public void setThirdPartTypeID(String thirdPartTypeID) {
		this.thirdPartTypeID = thirdPartTypeID;
	}

	public List<DetectedValueInfo> getValues() {
		return values;
	}

	public void setValues(List<DetectedValueInfo> values) {
		this.values = values;
	}
}
