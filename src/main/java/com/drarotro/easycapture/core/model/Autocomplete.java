package com.drarotro.easycapture.core.model;

/**
 * Holder of the ways a text typed in an autocomplete field is matched against stored names.
 */
public final class Autocomplete {

	/** START_WITH: the stored name begins with the text; CONTAINS: the text appears anywhere in it. */
	public enum SearchMode { START_WITH, CONTAINS }

	private Autocomplete() {
	}
}
