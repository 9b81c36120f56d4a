package com.drarotro.easycapture.core.model.docData;

import com.drarotro.easycapture.core.model.physical.Rectangle;

/** A text read on a page and its zone (written to JSON by ValueJacksonSerializer). */
public class Value {

	public String text;
	public Rectangle rectangle;

	public Value() {
	}

	public Value(String text, Rectangle rectangle) {
		this.text = text;
		this.rectangle = rectangle;
	}
}
