/*
 * A section of an analytic plan: grid shares, ventilations and groups refer to it by code, and
 * ventilations copy its name.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A section (cost centre, project...) of an analytic plan.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Section {

	/**
	 * Unique within a plan, because addPart replaces any section of the same code.
	 */
	private String code;
	private String name;

	public Section() {
	}

	public Section(String code, String name) {
		this.code = code;
		this.name = name;
	}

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
}
