package com.drarotro.easycapture.core.business.document.builder;

/** Where a marker extractor looks for its labels. */
public enum ExtendedZoneSearch {
	/** Inside the extractor's zone, then on the extended zone (or the whole page) when nothing was found there. */
	EXTENDED_ZONE_IF_EMPTY_CUSTOM_ZONE
}
