/*
 * Holds an OCR word's text and rectangle as a Jackson bean; RPage tests the rectangle's centre
 * against zones and counts a word with a null rectangle as outside every zone.
 */
package com.drarotro.easycapture.core.model.rdocument;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One recognised word with its place on the page image (pixels). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RWord {

	private String text;
	private Rectangle rectangle;

	public RWord() {
	}

	public RWord(String text, Rectangle rectangle) {
		this.text = text;
		this.rectangle = rectangle;
	}

	public String text() {
		return text;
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

	@Override
	public String toString() {
		// Text and rectangle are joined with no separator between them.
		return text + rectangle;
	}
}
