package com.drarotro.easycapture.core.business.document.builder.extractor;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RLine;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.rdocument.RWord;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the candidate values of an index on a page, inside its zone. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(ElementExtractorRegex.class), @JsonSubTypes.Type(ElementExtractorFullText.class)})
public abstract class ElementExtractor {

	private ZoneInfo zoneInfo;

	/** Candidate values on the page, each with its text and rectangle. */
	public abstract List<DetectionUnitSource> extractValues(RPage page);

	/** The zone (percent of the page) in page coordinates; the whole page when zone is null. */
	public static Rectangle toPageZone(RPage page, Rectangle percentZone) {
		Rectangle p = page.getRectangle();
		if (percentZone == null || p == null) {
			return p;
		}
		double w = p.getX2() / 100, h = p.getY2() / 100;
		return new Rectangle(percentZone.getX1() * w, percentZone.getY1() * h, percentZone.getX2() * w, percentZone.getY2() * h);
	}

	/**
	 * Every match of the pattern in the lines of the page whose words lie in the zone (page
	 * coordinates, null = whole page), with the rectangle of the words it covers. The text is the
	 * first group when the pattern has one, else the whole match.
	 */
	static List<DetectionUnitSource> find(RPage page, Pattern pattern, Rectangle zone) {
		List<DetectionUnitSource> found = new ArrayList<>();
		if (page.getLines() == null) {
			return found;
		}
		for (RLine line : page.getLines()) {
			List<RWord> words = new ArrayList<>();
			for (RWord w : line.getElement()) {
				if (w.getRectangle() != null && w.text() != null && (zone == null || zone.contains(w.getRectangle().getCenter()))) {
					words.add(w);
				}
			}
			StringBuilder text = new StringBuilder();
			int[] starts = new int[words.size()];
			for (int i = 0; i < words.size(); i++) {
				if (i > 0) {
					text.append(' ');
				}
				starts[i] = text.length();
				text.append(words.get(i).text());
			}
			Matcher m = pattern.matcher(text);
			while (m.find()) {
				int g = valueGroup(m);
				if (m.end(g) == m.start(g)) {
					continue;
				}
				Rectangle r = null;
				for (int i = 0; i < words.size(); i++) {
					int end = starts[i] + words.get(i).text().length();
					if (starts[i] < m.end(g) && end > m.start(g)) {
						r = (r == null ? words.get(i).getRectangle() : r).union(words.get(i).getRectangle());
					}
				}
				String value = m.group(g).trim();
				found.add(new DetectionUnitSource(value, r, value));
			}
		}
		return found;
	}

	/** The group holding the value of a match: the first group when the pattern has one that matched, else the whole match. */
	static int valueGroup(Matcher m) {
		return m.groupCount() > 0 && m.group(1) != null ? 1 : 0;
	}

	public ZoneInfo getZoneInfo() {
		return zoneInfo;
	}

	public void setZoneInfo(ZoneInfo zoneInfo) {
		this.zoneInfo = zoneInfo;
	}
}
