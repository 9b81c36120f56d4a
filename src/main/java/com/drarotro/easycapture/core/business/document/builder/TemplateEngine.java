package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.model.docData.DocIndexes;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Point;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the indexes of a template on the pages: for each activated, captured simple index, every
 * value its value extractor finds, with the nearest label of its marker extractor standing where
 * the index allows. The parent template, buyer and third party tell whose template is read; the
 * extractors given already are that template's.
 */
public class TemplateEngine {

	private final ExtractIndexInfo extractIndexInfo;

	@Inject
	public TemplateEngine(ExtractIndexInfo extractIndexInfo) {
		this.extractIndexInfo = extractIndexInfo;
	}

	/** The values found on each page of the document (by page number), empty values left out. */
	public Map<Integer, List<DocumentIndexInfo>> getIndexInfos(List<DocIndexExtractorImpl> extractors, RDocument doc, String parentID, Buyer buyer,
															   ThirdPart thirdPart) {
		Map<Integer, List<DocumentIndexInfo>> byPage = new TreeMap<>();
		if (doc == null) {
			return byPage;
		}
		for (int i = 1; i <= doc.getNbPage(); i++) {
			RPage page = doc.getPage(i);
			if (page != null) {
				List<DocumentIndexInfo> infos = new ArrayList<>();
				getIndexes(extractors, page, parentID, buyer, thirdPart).get(page).forEach(hits -> infos.addAll(extractIndexInfo.toIndexInfos(hits)));
				byPage.put(page.numPage, infos);
			}
		}
		return byPage;
	}

	/** The hits of each index on each page; every page has an entry. */
	public static Map<RPage, List<DocIndexes>> getIndexes(List<DocIndexExtractorImpl> extractors, List<RPage> pages, String parentID, Buyer buyer,
														  ThirdPart thirdPart) {
		Map<RPage, List<DocIndexes>> res = new LinkedHashMap<>();
		for (RPage page : pages) {
			List<DocIndexes> found = new ArrayList<>();
			for (DocIndexExtractorImpl extractor : extractors) {
				if (extractor.IsActivated() && extractor.IsCaptured()) {
					found.add(search(extractor, page));
				}
			}
			res.put(page, found);
		}
		return res;
	}

	public static Map<RPage, List<DocIndexes>> getIndexes(List<DocIndexExtractorImpl> extractors, RPage page, String parentID, Buyer buyer, ThirdPart thirdPart) {
		return getIndexes(extractors, Collections.singletonList(page), parentID, buyer, thirdPart);
	}

	/**
	 * The hits of the non-text indexes of the article-line table, by page and index id; pages with
	 * no hit are left out, and null is returned when no page has one.
	 */
	public static Map<RPage, Map<String, DocIndexes>> getIndexArticleLines(DocIndexArticleLine articleLine, RDocument doc, String parentID, Buyer buyer,
																			ThirdPart thirdPart) {
		Map<RPage, Map<String, DocIndexes>> res = new LinkedHashMap<>();
		for (int i = 1; doc != null && i <= doc.getNbPage(); i++) {
			RPage page = doc.getPage(i);
			if (page == null) {
				continue;
			}
			Map<String, DocIndexes> byId = new LinkedHashMap<>();
			for (DocIndexExtractorImpl extractor : articleLine.getNonTextIndexToSearch()) {
				DocIndexes hits = search(extractor, page);
				if (!hits.getIndexes().isEmpty()) {
					byId.put(extractor.getId(), hits);
				}
			}
			if (!byId.isEmpty()) {
				res.put(page, byId);
			}
		}
		return res.isEmpty() ? null : res;
	}

	/** The values of the index on the page, each with the nearest label allowed by its position. */
	static DocIndexes search(DocIndexExtractorImpl extractor, RPage page) {
		DocIndexes hits = new DocIndexes(extractor);
		if (extractor.getValueExtractor() == null || page.getRectangle() == null) {
			return hits;
		}
		List<DetectionUnitSource> markers = extractor.getMarkerExtractor() == null ? Collections.emptyList()
				: extractor.getMarkerExtractor().findMarkers(page, ExtendedZoneSearch.EXTENDED_ZONE_IF_EMPTY_CUSTOM_ZONE);
		List<DocumentIndexInfo> found = new ArrayList<>();
		for (DetectionUnitSource value : extractor.getValueExtractor().extractValues(page)) {
			if (value.getRectangle() == null || markers.stream().anyMatch(m -> m.getRectangle().equals(value.getRectangle()))) {
				continue;
			}
			DetectionUnitSource marker = null;
			double best = Double.MAX_VALUE;
			for (DetectionUnitSource m : markers) {
				double d = distance(m.getRectangle(), value.getRectangle());
				if (d < best && extractor.acceptsMarker(m.getRectangle(), value.getRectangle())) {
					best = d;
					marker = m;
				}
			}
			found.add(extractor.buildIndexInfo(page.numPage, IndexInfoSource.DOCUMENT, marker, value));
		}
		hits.addIndexes(found);
		return hits;
	}

	/** Distance between the centres of two rectangles. */
	static double distance(Rectangle a, Rectangle b) {
		Point ca = a.getCenter(), cb = b.getCenter();
		return Math.hypot(ca.getX() - cb.getX(), ca.getY() - cb.getY());
	}
}
