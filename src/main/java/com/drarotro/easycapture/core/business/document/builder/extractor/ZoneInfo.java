package com.drarotro.easycapture.core.business.document.builder.extractor;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Where an extractor looks on a page, in percent of the page (0..100 on both axes). A null zone
 * means the whole page; the extended zone is where markers are looked for when the zone has none.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZoneInfo {
	public Rectangle zone;
	public Rectangle extendedZone;

	public ZoneInfo() {
	}

	public ZoneInfo(Rectangle zone) {
		this.zone = zone;
	}
}
