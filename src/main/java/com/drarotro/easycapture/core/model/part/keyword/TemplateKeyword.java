/*
 * Plain bean that links a keyword text to the template it belongs to (templateID) and to its
 * expected zone; unknown JSON properties are ignored.
 */
package com.drarotro.easycapture.core.model.part.keyword;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A keyword of a buyer's template, with the zone where it is expected. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateKeyword {

	private String templateID;
	private String keyword;
	/**
	 * Null until set, since the only constructor takes no arguments.
	 */
	private Rectangle zone;

	public TemplateKeyword() {
	}

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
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
}
