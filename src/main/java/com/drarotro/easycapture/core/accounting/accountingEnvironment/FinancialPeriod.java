package com.drarotro.easycapture.core.accounting.accountingEnvironment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Objects;

/**
 * An accounting period (fiscal year or part of it) of a buyer; embedded in the buyer and in each account entry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FinancialPeriod {

	private Date startDate;
	private Date endDate;

	public FinancialPeriod() {
	}

	public FinancialPeriod(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	/** True when the other period has the same dates (used to deduplicate the copies embedded in entries). */
	public boolean isEqualsValues(FinancialPeriod other) {
		return other != null && Objects.equals(startDate, other.startDate) && Objects.equals(endDate, other.endDate);
	}

	/** True when the date lies within the period, both bounds included; a missing bound does not limit. */
	public boolean contains(Date date) {
		return date != null && (startDate == null || !date.before(startDate)) && (endDate == null || !date.after(endDate));
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
