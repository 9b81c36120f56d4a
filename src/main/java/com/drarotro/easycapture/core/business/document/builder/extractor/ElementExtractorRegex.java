package com.drarotro.easycapture.core.business.document.builder.extractor;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.model.rdocument.RPage;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Values are the matches of a regular expression (its first group when it has one) in each line of the zone. */
public class ElementExtractorRegex extends ElementExtractor {

	private String regex;

	public ElementExtractorRegex() {
	}

	public ElementExtractorRegex(String regex, ZoneInfo zoneInfo) {
		this.regex = regex;
		setZoneInfo(zoneInfo);
	}

	@Override
	public List<DetectionUnitSource> extractValues(RPage page) {
		return find(page, Pattern.compile(regex), toPageZone(page, getZoneInfo() != null ? getZoneInfo().zone : null));
	}

	/** The first match in the text (its first group when there is one), or "" when nothing matches. */
	public String extractText(String text) {
		if (text == null || regex == null) {
			return "";
		}
		Matcher m = Pattern.compile(regex).matcher(text);
		if (!m.find()) {
			return "";
		}
		return m.group(valueGroup(m)).trim();
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}
}
