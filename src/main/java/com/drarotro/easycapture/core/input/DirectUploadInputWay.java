/*
 * Carries the buyer's id and name for an upload; neither constructor sets the inherited path, so
 * getPath gives null unless setPath is called.
 */
package com.drarotro.easycapture.core.input;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Documents uploaded through the web service for a buyer; there is no folder. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectUploadInputWay extends InputWay {

	private String buyerID;
	private String buyerName;

	public DirectUploadInputWay() {
	}

	public DirectUploadInputWay(String buyerID, String buyerName) {
		this.buyerID = buyerID;
		this.buyerName = buyerName;
	}

	public String getBuyerID() {
		return buyerID;
	}

	public void setBuyerID(String buyerID) {
		this.buyerID = buyerID;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}
}
