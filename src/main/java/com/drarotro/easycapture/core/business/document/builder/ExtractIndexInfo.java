package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.model.docData.DocIndexes;
import com.drarotro.easycapture.core.model.rdocument.RPage;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/** Turns the hits of an index into index infos. */
public class ExtractIndexInfo {

	/**
	 * The hit to keep for an index searched once per document: among the hits on the given pages,
	 * the one closest to its label; with no label found, the first in reading order. Null when none.
	 */
	public DocumentIndexInfo extractNearestIndexInfo(List<RPage> pages, DocIndexes hits) {
		List<Integer> numPages = pages.stream().map(p -> p.numPage).collect(Collectors.toList());
		List<DocumentIndexInfo> candidates = toIndexInfos(hits).stream().filter(i -> numPages.contains(i.getNumPage())).collect(Collectors.toList());
		Comparator<DocumentIndexInfo> readingOrder = Comparator.comparingInt((DocumentIndexInfo i) -> numPages.indexOf(i.getNumPage()))
				.thenComparingDouble(i -> i.getValue().getRectangle().getY1()).thenComparingDouble(i -> i.getValue().getRectangle().getX1());
		DocumentIndexInfo withMarker = candidates.stream().filter(i -> i.getMarker() != null && i.getMarker().getRectangle() != null)
				.min(Comparator.comparingDouble((DocumentIndexInfo i) -> TemplateEngine.distance(i.getMarker().getRectangle(), i.getValue().getRectangle()))
						.thenComparing(readingOrder)).orElse(null);
		return withMarker != null ? withMarker : candidates.stream().min(readingOrder).orElse(null);
	}

	/** The non-empty hits, each with a value rectangle. */
	public List<DocumentIndexInfo> toIndexInfos(DocIndexes hits) {
		return hits.getIndexes().stream().filter(i -> !i.valueEmpty() && i.getValue().getRectangle() != null).collect(Collectors.toList());
	}
}
