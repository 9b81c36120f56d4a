/*
 * Looks up fixed label strings on a page. Each non-blank label becomes a literal, case-insensitive
 * pattern, matched line by line inside the label zone. The extended zone is tried only when a zone
 * is set and the first search found nothing. findMarkers returns the raw hits, and extract wraps
 * them as values of a DocElements, or returns null when there is no hit.
 */
package com.drarotro.easycapture.core.business.document.builder.extractor;

import com.drarotro.easycapture.core.business.document.builder.ExtendedZoneSearch;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.model.docData.DocElements;
import com.drarotro.easycapture.core.model.docData.Value;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Finds the labels ("Total HT", "Invoice number"...) written next to the value of an index. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MarkerExtractor {

	private List<String> markers = new ArrayList<>();
	private ZoneInfo zoneInfo;

	public MarkerExtractor() {
	}

	public MarkerExtractor(List<String> markers, ZoneInfo zoneInfo) {
		this.markers = markers;
		this.zoneInfo = zoneInfo;
	}

	/** The labels found on the page (case ignored), or null when none is found. */
	public DocElements extract(RPage page, ExtendedZoneSearch mode) {
		List<DetectionUnitSource> found = findMarkers(page, mode);
		if (found.isEmpty()) {
			return null;
		}
		DocElements elements = new DocElements();
		for (DetectionUnitSource d : found) {
			elements.elements.add(new Value(d.getText(), d.getRectangle()));
		}
		return elements;
	}

	/** The labels found on the page with their rectangles. */
	public List<DetectionUnitSource> findMarkers(RPage page, ExtendedZoneSearch mode) {
		List<DetectionUnitSource> found = search(page, zoneInfo != null ? zoneInfo.zone : null);
		// The fallback needs a non-null zone, because with no zone the whole page was already
		// searched. A null extendedZone makes the second search cover the whole page, since
		// toPageZone returns the page rectangle for a null zone.
		if (found.isEmpty() && mode == ExtendedZoneSearch.EXTENDED_ZONE_IF_EMPTY_CUSTOM_ZONE && zoneInfo != null && zoneInfo.zone != null) {
			found = search(page, zoneInfo.extendedZone);
		}
		return found;
	}

	private List<DetectionUnitSource> search(RPage page, Rectangle percentZone) {
		List<DetectionUnitSource> found = new ArrayList<>();
		if (markers != null) {
			for (String marker : markers) {
				if (marker != null && !marker.isBlank()) {
					// Pattern.quote makes dots or brackets in a label match literally, and
					// UNICODE_CASE extends case folding to accented letters. Hits of all labels
					// are concatenated, so overlapping labels can both appear.
					Pattern p = Pattern.compile(Pattern.quote(marker.trim()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
					found.addAll(ElementExtractor.find(page, p, ElementExtractor.toPageZone(page, percentZone)));
				}
			}
		}
		return found;
	}

	public List<String> getMarkers() {
		return markers;
	}

	public void setMarkers(List<String> markers) {
		this.markers = markers;
	}

	public ZoneInfo getZoneInfo() {
		return zoneInfo;
	}

	public void setZoneInfo(ZoneInfo zoneInfo) {
		this.zoneInfo = zoneInfo;
	}
}
