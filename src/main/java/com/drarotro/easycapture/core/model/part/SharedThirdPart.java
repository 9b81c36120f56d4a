package com.drarotro.easycapture.core.model.part;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A third part found in the pool shared between buyers, with the buyer's own third part that looks most like it
 * (suggestedThirdPartID, null when none).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharedThirdPart {

	private String sharedThirdPartID;
	private String suggestedThirdPartID;

	public SharedThirdPart() {
	}

	public SharedThirdPart(String sharedThirdPartID) {
		this.sharedThirdPartID = sharedThirdPartID;
	}

	public String getSharedThirdPartID() {
		return sharedThirdPartID;
	}

	public void setSharedThirdPartID(String sharedThirdPartID) {
		this.sharedThirdPartID = sharedThirdPartID;
	}

	public String getSuggestedThirdPartID() {
		return suggestedThirdPartID;
	}

	public void setSuggestedThirdPartID(String suggestedThirdPartID) {
		this.suggestedThirdPartID = suggestedThirdPartID;
	}
}
