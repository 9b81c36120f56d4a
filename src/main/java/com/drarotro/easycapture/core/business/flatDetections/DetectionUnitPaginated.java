package com.drarotro.easycapture.core.business.flatDetections;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A text found on a document, with its zone and the number (from 1) of its page. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetectionUnitPaginated extends DetectionUnitSource {

	private int numPage;

	public DetectionUnitPaginated() {
	}

	public DetectionUnitPaginated(String text, Rectangle rectangle, int numPage) {
		super(text, rectangle, text);
		this.numPage = numPage;
	}

	public int getNumPage() {
		return numPage;
	}

	public void setNumPage(int numPage) {
		this.numPage = numPage;
	}
}
