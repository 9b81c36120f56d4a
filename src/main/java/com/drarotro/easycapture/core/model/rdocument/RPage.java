package com.drarotro.easycapture.core.model.rdocument;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitPaginated;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.model.physical.Point;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One OCR page: its lines of words in reading order, in pixels of the page image whose size is
 * the page rectangle. Stored on its own through the DocumentDetectionDao, keyed by the document
 * bean id and the page number (from 1).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RPage {

	public int numPage;
	/** Index (from 0) of the page image among the preview images of the document. */
	public int imageOffset;
	private String documentBeanId;
	private Rectangle rectangle;
	private List<RLine> lines = new ArrayList<>();
	private String text;

	public RPage() {
	}

	public RPage(int numPage, Rectangle rectangle, List<RLine> lines, String text, int imageOffset) {
		this.numPage = numPage;
		this.rectangle = rectangle;
		this.lines = new ArrayList<>(lines);
		this.text = text;
		this.imageOffset = imageOffset;
	}

	public int getNumPage() {
		return numPage;
	}

	public void setNumPage(int numPage) {
		this.numPage = numPage;
	}

	public int getImageOffset() {
		return imageOffset;
	}

	public void setImageOffset(int imageOffset) {
		this.imageOffset = imageOffset;
	}

	public String getDocumentBeanId() {
		return documentBeanId;
	}

	public void setDocumentBeanId(String documentBeanId) {
		this.documentBeanId = documentBeanId;
	}

	public Rectangle getRectangle() {
		return rectangle;
	}

	public void setRectangle(Rectangle rectangle) {
		this.rectangle = rectangle;
	}

	public List<RLine> getLines() {
		return lines;
	}

	public void setLines(List<RLine> lines) {
		this.lines = lines == null ? new ArrayList<>() : lines;
	}

	/** Whole text of the page, one line of text per OCR line. */
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Text of the words whose centre lies in the zone: words of a line separated by a space,
	 * lines by a line break. Empty when nothing lies there.
	 */
	public String getTextOfZone(Rectangle zone) {
		return String.join("\n", linesInZone(zone));
	}

	/**
	 * The words whose centre lies in the zone, as one text (lines separated by a space) with the
	 * rectangle around them; with no such word, an empty text on the zone itself. Never null.
	 */
	public DetectionUnitSource getDetectionFromZone(Rectangle zone) {
		Rectangle around = null;
		if (zone != null) {
			for (RLine line : lines) {
				for (RWord w : line.getElement()) {
					if (inZone(w, zone)) {
						around = around == null ? w.getRectangle() : around.union(w.getRectangle());
					}
				}
			}
		}
		String found = String.join(" ", linesInZone(zone));
		Rectangle rect = around != null ? around : zone == null ? new Rectangle() : new Rectangle(zone.getX1(), zone.getY1(), zone.getX2(), zone.getY2());
		return new DetectionUnitSource(found, rect, found);
	}

	/**
	 * Every place of the page where the text occurs inside a line, ignoring case, accents and
	 * repeated spaces; each hit holds the words it covers, their rectangle and the page number.
	 */
	public List<DetectionUnitPaginated> searchText(String search) {
		List<DetectionUnitPaginated> hits = new ArrayList<>();
		String query = search == null ? "" : normalize(search).trim().replaceAll("\\s+", " ");
		if (query.isEmpty()) {
			return hits;
		}
		for (RLine line : lines) {
			List<RWord> words = line.getElement();
			int[] starts = new int[words.size()];
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < words.size(); i++) {
				if (i > 0) {
					sb.append(' ');
				}
				starts[i] = sb.length();
				sb.append(normalize(words.get(i).getText()));
			}
			String lineText = sb.toString();
			for (int idx = lineText.indexOf(query); idx >= 0; idx = lineText.indexOf(query, idx + query.length())) {
				int end = idx + query.length();
				Rectangle rect = null;
				List<String> texts = new ArrayList<>();
				for (int i = 0; i < words.size(); i++) {
					int wordEnd = i + 1 < words.size() ? starts[i + 1] - 1 : lineText.length();
					if (starts[i] < end && wordEnd > idx) {
						texts.add(words.get(i).getText());
						rect = rect == null ? words.get(i).getRectangle() : rect.union(words.get(i).getRectangle());
					}
				}
				hits.add(new DetectionUnitPaginated(String.join(" ", texts), rect, numPage));
			}
		}
		return hits;
	}

	private List<String> linesInZone(Rectangle zone) {
		List<String> found = new ArrayList<>();
		if (zone == null) {
			return found;
		}
		for (RLine line : lines) {
			List<String> words = new ArrayList<>();
			for (RWord w : line.getElement()) {
				if (inZone(w, zone)) {
					words.add(w.getText());
				}
			}
			if (!words.isEmpty()) {
				found.add(String.join(" ", words));
			}
		}
		return found;
	}

	private static boolean inZone(RWord word, Rectangle zone) {
		if (word.getRectangle() == null) {
			return false;
		}
		Rectangle z = new Rectangle(Math.min(zone.getX1(), zone.getX2()), Math.min(zone.getY1(), zone.getY2()),
				Math.max(zone.getX1(), zone.getX2()), Math.max(zone.getY1(), zone.getY2()));
		Point c = word.getRectangle().getCenter();
		return z.contains(c);
	}

	/** Lower case without accents; keeps one character per character of a precomposed text. */
	public static String normalize(String s) {
		return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}
}
