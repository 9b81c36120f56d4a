package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Grid whose values are percentages of the amount; shares adding up to less than 100 leave the rest unventilated.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PercentVentilateGrid extends AVentilateGrid {

	@Override
	protected double base() {
		return 100;
	}
}
