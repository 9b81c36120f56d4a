/*
 * One part of an entry line's amount on one section of one plan: a grid's ventilate fills codes,
 * amount and percent through the four-argument constructor, and the breakdown adds plan and
 * section names once it finds the plan.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The part of an entry line's amount given to one section of one analytic plan.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticalVentilation {

	private String planCode;
	private String planName;
	private String sectionCode;
	private String sectionName;
	/**
	 * On a valid line, the amounts of one plan add up to the line amount at the breakdown's
	 * decimals.
	 */
	private double amount;
	/**
	 * Share value over the grid base, times 100, to 2 decimals: key 1 out of keys totalling 3
	 * gives 33.33.
	 */
	private double percent;

	public AnalyticalVentilation() {
	}

	public AnalyticalVentilation(String planCode, String sectionCode, double amount, double percent) {
		this.planCode = planCode;
		this.sectionCode = sectionCode;
		this.amount = amount;
		this.percent = percent;
	}

	public String getPlanCode() {
		return planCode;
	}

	public void setPlanCode(String planCode) {
		this.planCode = planCode;
	}

	public String getPlanName() {
		return planName;
	}

	public void setPlanName(String planName) {
		this.planName = planName;
	}

	public String getSectionCode() {
		return sectionCode;
	}

	public void setSectionCode(String sectionCode) {
		this.sectionCode = sectionCode;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getPercent() {
		return percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}
}
