/*
 * Names a group of sections of one plan by listing their codes; the plan keeps a list of groups in
 * which addPart replaces any group of the same code.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown.section;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of sections of one analytic plan.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupSectionDetails {

	private String code;
	private String name;
	private List<String> sectionCodes = new ArrayList<>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getSectionCodes() {
		return sectionCodes;
	}

	/**
	 * Null becomes an empty list, so the getter never returns null.
	 */
	public void setSectionCodes(List<String> sectionCodes) {
		this.sectionCodes = sectionCodes == null ? new ArrayList<>() : sectionCodes;
	}
}
