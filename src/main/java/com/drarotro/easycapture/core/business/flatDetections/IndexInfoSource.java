package com.drarotro.easycapture.core.business.flatDetections;

/** Where the value of an index comes from. */
public enum IndexInfoSource {
	/** Read on the document. */
	DOCUMENT,
	/** Computed by a rule from other indexes. */
	DEDUCED,
	/** Given by the default value of the index. */
	DEFAULT_VALUE,
	/** Nothing found. */
	NONE
}
