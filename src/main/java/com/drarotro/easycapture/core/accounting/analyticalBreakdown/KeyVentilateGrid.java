package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Grid whose values are distribution keys (surface, headcount...): the whole amount is split in proportion to them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyVentilateGrid extends AVentilateGrid {

	@Override
	protected double base() {
		return getShares().stream().mapToDouble(Share::getValue).sum();
	}
}
