/*
 * Ties the plans and ventilation rules of the base breakdown to one buyer by id; JSON mapping
 * picks this type through the @type property and uses the no-argument constructor.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The analytical breakdown of one buyer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BuyerAnalyticalBreakdown extends AAnalyticalBreakdown {

	private String buyerID;

	public BuyerAnalyticalBreakdown() {
	}

	public BuyerAnalyticalBreakdown(String buyerID) {
		this.buyerID = buyerID;
	}

	public String getBuyerID() {
		return buyerID;
	}

	public void setBuyerID(String buyerID) {
		this.buyerID = buyerID;
	}
}
