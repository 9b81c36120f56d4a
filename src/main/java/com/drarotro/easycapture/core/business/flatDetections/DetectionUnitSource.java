package com.drarotro.easycapture.core.business.flatDetections;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A text and where it stands on its page. The source value is the text as it was read, before any
 * transcoding replaced the text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetectionUnitSource {

	private String text;
	private Rectangle rectangle;
	private String sourceValue;

	public DetectionUnitSource() {
	}

	/** A text with no position; it is its own source value. */
	public DetectionUnitSource(String text) {
		this(text, null, text);
	}

	public DetectionUnitSource(String text, Rectangle rectangle, String sourceValue) {
		this.text = text;
		this.rectangle = rectangle;
		this.sourceValue = sourceValue;
	}

	/** An independent copy (the rectangle is copied too). */
	public DetectionUnitSource(DetectionUnitSource other) {
		this(other.text, other.rectangle == null ? null
				: new Rectangle(other.rectangle.getX1(), other.rectangle.getY1(), other.rectangle.getX2(), other.rectangle.getY2()), other.sourceValue);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Rectangle getRectangle() {
		return rectangle;
	}

	public void setRectangle(Rectangle rectangle) {
		this.rectangle = rectangle;
	}

	public String getSourceValue() {
		return sourceValue;
	}

	public void setSourceValue(String sourceValue) {
		this.sourceValue = sourceValue;
	}
}
