package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * A grid that splits an amount over the sections of one analytic plan. Each share gives a section a value; the kind
 * of grid says what the values are measured against ({@link #base()}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(PercentVentilateGrid.class), @JsonSubTypes.Type(KeyVentilateGrid.class)})
public abstract class AVentilateGrid {

	private String code;
	private String name;
	private String planCode;
	private List<Share> shares = new ArrayList<>();

	/** The value that stands for the whole amount. */
	protected abstract double base();

	/**
	 * Splits the amount: each section gets amount * value / base rounded to the given decimals; the last section
	 * takes the rounding difference, so the parts add up exactly to the rounded share of the amount the grid covers.
	 */
	public List<AnalyticalVentilation> ventilate(double amount, int decimals) {
		List<AnalyticalVentilation> result = new ArrayList<>();
		double base = base();
		if (shares.isEmpty() || base == 0) {
			return result;
		}
		BigDecimal total = BigDecimal.valueOf(amount);
		BigDecimal baseValue = BigDecimal.valueOf(base);
		BigDecimal covered = BigDecimal.valueOf(shares.stream().mapToDouble(Share::getValue).sum());
		BigDecimal target = total.multiply(covered).divide(baseValue, decimals, RoundingMode.HALF_UP);
		BigDecimal given = BigDecimal.ZERO;
		for (int i = 0; i < shares.size(); i++) {
			BigDecimal value = BigDecimal.valueOf(shares.get(i).getValue());
			BigDecimal part = i == shares.size() - 1 ? target.subtract(given)
					: total.multiply(value).divide(baseValue, decimals, RoundingMode.HALF_UP);
			given = given.add(part);
			double percent = value.multiply(BigDecimal.valueOf(100)).divide(baseValue, 2, RoundingMode.HALF_UP).doubleValue();
			result.add(new AnalyticalVentilation(planCode, shares.get(i).getSectionCode(), part.doubleValue(), percent));
		}
		return result;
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

	public String getPlanCode() {
		return planCode;
	}

	public void setPlanCode(String planCode) {
		this.planCode = planCode;
	}

	public List<Share> getShares() {
		return shares;
	}

	public void setShares(List<Share> shares) {
		this.shares = shares == null ? new ArrayList<>() : shares;
	}

	/** The value a grid gives to one section. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Share {

		private String sectionCode;
		private double value;

		public Share() {
		}

		public Share(String sectionCode, double value) {
			this.sectionCode = sectionCode;
			this.value = value;
		}

		public String getSectionCode() {
			return sectionCode;
		}

		public void setSectionCode(String sectionCode) {
			this.sectionCode = sectionCode;
		}

		public double getValue() {
			return value;
		}

		public void setValue(double value) {
			this.value = value;
		}
	}
}
