package com.drarotro.easycapture.core.model.part.keyword;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A keyword that identifies a third part on its documents, with the zone where it is expected. The zone is kept in
 * document coordinates and turned into percent of a document by changeZoneInPercentFrom.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThirdPartKeyword {

	private String keyword;
	private Rectangle zone;
	private String thirdPartID;
	private String thirdPartTypeID;

	public ThirdPartKeyword() {
	}

	public ThirdPartKeyword(String keyword, Rectangle zone, String thirdPartID, String thirdPartTypeID) {
		this.keyword = keyword;
		this.zone = zone;
		this.thirdPartID = thirdPartID;
		this.thirdPartTypeID = thirdPartTypeID;
	}

	/**
	 * Replaces the zone by the same zone in percent (0 to 100) of the document rectangle: with a document 2000 wide,
	 * x1 = 200 becomes 10. Nothing changes without a zone or a document rectangle.
	 */
	public void changeZoneInPercentFrom(Rectangle documentRectangle) {
		if (zone != null && documentRectangle != null) {
			zone = zone.toPercentOf(documentRectangle);
		}
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public Rectangle getZone() {
		return zone;
	}

	public void setZone(Rectangle zone) {
		this.zone = zone;
	}

	public String getThirdPartID() {
		return thirdPartID;
	}

	public void setThirdPartID(String thirdPartID) {
		this.thirdPartID = thirdPartID;
	}

	public String getThirdPartTypeID() {
		return thirdPartTypeID;
	}

	public void setThirdPartTypeID(String thirdPartTypeID) {
		this.thirdPartTypeID = thirdPartTypeID;
	}
}
