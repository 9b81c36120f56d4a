package com.drarotro.easycapture.core.model.rdocument;

import com.drarotro.easycapture.core.model.physical.Rectangle;

/**
 * A word of a document with its zone in percent (0-100) of its page rectangle, as
 * {@link RDocument#getZonedWords()} gives them for weighting against keyword zones.
 */
public class ZonedWord {

	private final String text;
	private final Rectangle zone;
	private final int numPage;

	public ZonedWord(String text, Rectangle zone, int numPage) {
		this.text = text;
		this.zone = zone;
		this.numPage = numPage;
	}

	public String getText() {
		return text;
	}

	/** Zone of the word in percent of its page. */
	public Rectangle getZone() {
		return zone;
	}

	/** Page number, from 1. */
	public int getNumPage() {
		return numPage;
	}
}
