/*
 * Returns the whole text of the extractor's zone, or of the whole page when no zone is set, as a
 * single candidate value.
 */
package com.drarotro.easycapture.core.business.document.builder.extractor;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.model.rdocument.RPage;

import java.util.Collections;
import java.util.List;

/** The value is the whole text of the zone. */
public class ElementExtractorFullText extends ElementExtractor {

	@Override
	public List<DetectionUnitSource> extractValues(RPage page) {
		DetectionUnitSource all = page.getDetectionFromZone(toPageZone(page, getZoneInfo() != null ? getZoneInfo().zone : null));
		// A zone with no text, or only whitespace, gives no candidate at all rather than an empty
		// one.
		if (all == null || all.getText() == null || all.getText().isBlank()) {
			return Collections.emptyList();
		}
		return Collections.singletonList(all);
	}
}
