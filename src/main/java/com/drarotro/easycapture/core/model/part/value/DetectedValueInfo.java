package com.drarotro.easycapture.core.model.part.value;

import java.util.Objects;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A value read on a document for an index of the third-part template, with where it was read (zone and page, -1 when
 * not read). Two detected values are equal when their index id and value are equal, wherever they were read, so the
 * same value found on several pages counts once.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetectedValueInfo extends ValueInfo {

	private Rectangle rectangle;
	private int numPage = -1;

	public DetectedValueInfo() {
	}

	public DetectedValueInfo(String id, String value, String rawText, Rectangle rectangle, int numPage) {
		super(id, value, rawText);
		this.rectangle = rectangle;
		this.numPage = numPage;
	}

	public Rectangle getRectangle() {
		return rectangle;
	}

	public void setRectangle(Rectangle rectangle) {
		this.rectangle = rectangle;
	}

	public int getNumPage() {
		return numPage;
	}

	public void setNumPage(int numPage) {
		this.numPage = numPage;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DetectedValueInfo d = (DetectedValueInfo) o;
		return Objects.equals(getId(), d.getId()) && Objects.equals(getValue(), d.getValue());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getId(), getValue());
	}
}
