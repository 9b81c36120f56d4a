package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * An analytic plan of a buyer: its sections, their groups and the grids that spread amounts over them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticalPlan {

	private String code;
	private String name;
	/** Prefixes (separated by commas, semicolons or spaces) of the account numbers the plan ventilates, e.g. "6,7". */
	private String ventilationClass;
	/** Every line on an account of the plan's class must then be fully ventilated on this plan. */
	private boolean mandatory;
	private List<Section> sections = new ArrayList<>();
	private List<GroupSectionDetails> groupSectionDetails = new ArrayList<>();
	/** The first grid is the one applied automatically. */
	private List<AVentilateGrid> ventilateGrids = new ArrayList<>();

	/** True when the account number starts with one of the prefixes of the plan's ventilation class. */
	public boolean appliesTo(String accountNumber) {
		return accountNumber != null && ventilationClass != null
				&& Arrays.stream(ventilationClass.split("[,;\\s]+")).anyMatch(p -> !p.isEmpty() && accountNumber.startsWith(p));
	}

	public Section getSection(String sectionCode) {
		return sections.stream().filter(s -> Objects.equals(s.getCode(), sectionCode)).findFirst().orElse(null);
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

	public String getVentilationClass() {
		return ventilationClass;
	}

	public void setVentilationClass(String ventilationClass) {
		this.ventilationClass = ventilationClass;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public List<Section> getSections() {
		return sections;
	}

	public void setSections(List<Section> sections) {
		this.sections = sections == null ? new ArrayList<>() : sections;
	}

	public List<GroupSectionDetails> getGroupSectionDetails() {
		return groupSectionDetails;
	}

	public void setGroupSectionDetails(List<GroupSectionDetails> groupSectionDetails) {
		this.groupSectionDetails = groupSectionDetails == null ? new ArrayList<>() : groupSectionDetails;
	}

	public List<AVentilateGrid> getVentilateGrids() {
		return ventilateGrids;
	}

	public void setVentilateGrids(List<AVentilateGrid> ventilateGrids) {
		this.ventilateGrids = ventilateGrids == null ? new ArrayList<>() : ventilateGrids;
	}
}
