/*
 * Builds article lines, the repeated rows of a table-like region, for a document from the index
 * values that template rules find on each page. For every page, values of the same index id are
 * merged, each index's values are ordered by position, and each value anchors combinations with
 * values of the other indexes that lie in the same band. Those combinations are checked against
 * the rules, overlapping candidates are pruned, and text indexes are then searched in the zone
 * between consecutive lines. Lines from all pages are finally ordered by page and position and
 * numbered from 1.
 */
package src.workflow.finder;

import com.google.inject.Inject;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.easycapture.core.business.document.builder.DocIndexArticleLine;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.ExtendedZoneSearch;
import com.drarotro.easycapture.core.business.document.builder.ExtractIndexInfo;
import com.drarotro.easycapture.core.business.document.builder.TemplateEngine;
import com.drarotro.easycapture.core.business.document.builder.extractor.ElementExtractorRegex;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.SearchConstraint;
import com.drarotro.easycapture.core.business.document.builder.sorter.ArticleDirection;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.FakeIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.docData.DocElements;
import com.drarotro.easycapture.core.model.docData.DocIndexes;
import com.drarotro.easycapture.core.model.docData.Value;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.physical.RectangleUtils;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RPage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class ArticleLineFinder {

	/**
	 * Turns each DocIndexes into the DocumentIndexInfo values that sortByPosition puts in order.
	 */
	private final ExtractIndexInfo extractIndexInfo;
	/**
	 * Once a page has more candidate lines than this, filterArticleLinesByLeftAligment first drops
	 * the lines with the fewest values aligned with their marker.
	 */
	private final int maxArticlesLineToFilter;

	/**
	 * Tie-break factor: when two conflicting lines have the same size, a line whose average gap is
	 * more than ten times the other's loses. Example: gaps 3 and 40 give 3 * 10 = 30 < 40, so the
	 * line with gap 40 is dropped.
	 */
	private final int multiplierAverageImportantGap = 10;

	/**
	 * Constructor
	 * @param pExtractIndexInfo index info extractor
	 * @param configuration configuration service
	 */
	@Inject
	public ArticleLineFinder(final ExtractIndexInfo pExtractIndexInfo, final IOBConfiguration configuration) {
		extractIndexInfo = pExtractIndexInfo;
		// The threshold is read from configuration, with 5000 passed as the fallback value.
		maxArticlesLineToFilter = configuration.getInt("app.engine.articleLinesFinder.maxLinesToFilter", 5000);
	}

	/**
	 * Build the article lines of the document
	 * @param pDocument source doc
	 * @param pParentID identifier of the parent
	 * @param pBuyer buyer
	 * @param pThirdPart third part
	 * @param docIndexArticleLine source/rules
	 * @return list of articleInfo
	 */

	public List<ArticleLineInfo> handlingDocIndexArticleLines(final RDocument pDocument, final DocIndexArticleLine docIndexArticleLine,
			final String pParentID, final Buyer pBuyer, final ThirdPart pThirdPart) {
		// One map of rule results per page; each page is handled on its own below.
		final Map<RPage, Map<String, DocIndexes>> nonSystemPagesIndexes = TemplateEngine.getIndexArticleLines(docIndexArticleLine, pDocument,
				pParentID, pBuyer, pThirdPart);

		// A null result from the template engine yields an empty list rather than null.
		if (nonSystemPagesIndexes == null) return new ArrayList<>();

		List<ArticleLineInfo> articleLines = new ArrayList<>();
		for (final Map.Entry<RPage, Map<String, DocIndexes>> indexesPerPages : nonSystemPagesIndexes.entrySet()) {
			articleLines.addAll(generatePageArticleLines(pDocument, docIndexArticleLine, indexesPerPages.getValue(),
					indexesPerPages.getKey()));
		}

		// Per-page lists are only concatenated above, so the global order and the ids are set
		// here, after every page is done.
		articleLines = orderArticleLinesPerPageAndHeight(articleLines, docIndexArticleLine.getArticleDirection());

		return articleLines;
	}

	private List<ArticleLineInfo> orderArticleLinesPerPageAndHeight(final List<ArticleLineInfo> articleLines,
			final ArticleDirection pArticleDirection) {

		List<ArticleLineInfo> tmpArticleLines = articleLines;

		if (tmpArticleLines != null && !tmpArticleLines.isEmpty()) {
			tmpArticleLines = tmpArticleLines.stream().sorted((a1, a2) -> {
				if (a1.getNumPage() == a2.getNumPage()) {
					return Double.compare(a1.getAveragePosition(pArticleDirection), a2.getAveragePosition(pArticleDirection));
				} else {
					return a1.getNumPage() - a2.getNumPage();
				}
			}).collect(Collectors.toList());
			// Ids are 1-based, so element i-1 gets id i.
			for (int i = 1 ; i <= tmpArticleLines.size(); i++) {
				tmpArticleLines.get(i - 1).setIdUnit(i);
			}
		}

		return tmpArticleLines;
	}

	/**
	 * Order matters: combinations must exist before the overlap filter runs, and text indexes are
	 * added only to surviving lines so that their zones depend on the final neighbours.
	 */
	private List<ArticleLineInfo> generatePageArticleLines(final RDocument pDocument, final DocIndexArticleLine docIndexArticleLine,
			final Map<String, DocIndexes> indexesPerPages, final RPage pPage) {
		List<ArticleLineInfo> articleLinesPerPage = new ArrayList<>();
		//Here, flatten the result, to erase duplicates due to the different rules process
		final List<DocIndexes> indexes = flattenResultList(indexesPerPages);

		//Order the indexes and display them on a two dimension array.
		final Map<DocIndexes, TreeSet<DocumentIndexInfo>> sortedSetIndexes = sortByPosition(indexes, pPage,
				docIndexArticleLine.getArticleDirection());

		// Every value of every index acts as an anchor, so the same combination is often produced
		// from several anchors. The overlap filter at the next step collapses those copies,
		// because they share rectangles.
		for (final Map.Entry<DocIndexes, TreeSet<DocumentIndexInfo>> mapIndexes : sortedSetIndexes.entrySet()) {
			final DocIndexes docIndexes = mapIndexes.getKey();
			// Copied into a list so that neighbours of the anchor can be reached by position iPv.
			final List<DocumentIndexInfo> valuesOfIndex = new ArrayList<>(mapIndexes.getValue());
			for (int iPv = 0; iPv < valuesOfIndex.size(); iPv++) {
				articleLinesPerPage.addAll(
						generateIndexArticleCombination(pDocument, docIndexArticleLine, sortedSetIndexes, docIndexes, valuesOfIndex, iPv));

			}
		}

		// Replaces the candidate list with the filtered result; the lines rejected here never
		// receive text indexes.
		articleLinesPerPage = filterArticleLinesByLeftAligment(articleLinesPerPage, docIndexArticleLine.getArticleDirection());

		//Check all the regexps and then find the index who are not either in the field or in the array of indexes
		findTextIndexes(articleLinesPerPage, pPage, docIndexArticleLine);

		// Formatting runs last, after text indexes have been appended to each line.
		articleLinesPerPage.forEach(ArticleLineInfo::formatIndexInfo);

		return articleLinesPerPage;
	}

	/**
	 * Sorts the lines in place by their first index position, then gives each line a search zone
	 * that runs from its own first index position to that of the next line. The last line's zone
	 * runs to the page edge. The method returns early when there are no lines, or no captured TEXT
	 * extractors among the activated ones.
	 */
	private void findTextIndexes(final List<ArticleLineInfo> pArticleLinesPerPage, final RPage pPage,
			final DocIndexArticleLine pDocIndexArticleLine) {
		if (pArticleLinesPerPage.isEmpty()) return;

		final List<DocIndexExtractorImpl> docIndexExtractors = pDocIndexArticleLine.getDocIndexExtractorImplsActivated().stream()
				.filter(DocIndexExtractor::IsCaptured)
				.filter(docIndexExtractor -> docIndexExtractor.getDocIndexType() == DocIndexType.TEXT)
				.collect(Collectors.toList());

		if (docIndexExtractors.isEmpty()) return;

		final Map<DocIndexExtractorImpl, Value> markerByExtractor = new HashMap<>();
		docIndexExtractors.forEach(textExtractor -> {
			Value marker = null;
			// A marker is looked up only when the value extractor has no zone info. Otherwise the
			// configured zone or the gap between indexes places the text.
			if (textExtractor.getMarkerExtractor() != null && (textExtractor.getValueExtractor() == null
					|| textExtractor.getValueExtractor().getZoneInfo() == null)) {
				final DocElements elem = textExtractor.getMarkerExtractor()
						.extract(pPage, ExtendedZoneSearch.EXTENDED_ZONE_IF_EMPTY_CUSTOM_ZONE);
				if (elem != null) {
					// Keeps the marker element that comes first along the direction: smallest X1
					// when Horizontal, smallest Y1 otherwise. On a tie the later element wins,
					// because `<` returns b.
					marker = elem.elements.stream().reduce((a, b) -> {
						if (pDocIndexArticleLine.getArticleDirection() == ArticleDirection.Horizontal) {
							return a.rectangle.getX1() < b.rectangle.getX1() ? a : b;
						} else {
							return a.rectangle.getY1() < b.rectangle.getY1() ? a : b;
						}
					}).orElse(null);
				}
			}
			// A null marker is stored as well, which makes getTextSearchZone fall back to the
			// zone-info or gap strategies.
			markerByExtractor.put(textExtractor, marker);
		});


		// This reorders the caller's list itself. The final per-document order is set again in
		// orderArticleLinesPerPageAndHeight.
		pArticleLinesPerPage.sort(Comparator.comparingDouble(l ->
				l.getFirstIndexByDirection(pDocIndexArticleLine.getArticleDirection())));

		// Stops one short of the end, because each line needs the next line's first position as
		// its far bound.
		for (int i = 0; i < pArticleLinesPerPage.size() - 1; i++) {
			final ArticleLineInfo articleLineCurrent = pArticleLinesPerPage.get(i);
			final ArticleLineInfo articleLineNext = pArticleLinesPerPage.get(i + 1);
			final double firstIndexPositionNext = articleLineNext.getFirstIndexByDirection(pDocIndexArticleLine.getArticleDirection());
			buildTextIndexInfo(pPage, pDocIndexArticleLine, docIndexExtractors, markerByExtractor, articleLineCurrent,
					firstIndexPositionNext);
		}
		// With no following line, the last line is bounded by the page's X2 (Horizontal) or Y2.
		final ArticleLineInfo articleLineCurrent = pArticleLinesPerPage.get(pArticleLinesPerPage.size() - 1);
		final double firstIndexPositionNext = pDocIndexArticleLine.getArticleDirection() == ArticleDirection.Horizontal ?
				pPage.getRectangle().getX2() : pPage.getRectangle().getY2();
		buildTextIndexInfo(pPage, pDocIndexArticleLine, docIndexExtractors, markerByExtractor, articleLineCurrent,
				firstIndexPositionNext);
	}

	/**
	 * Appends exactly one IndexInfo per text extractor to the line. A regex value extractor gives
	 * a DOCUMENT-sourced index holding the regex-extracted text of the zone; any other extractor
	 * gives a NONE-sourced index with no detection.
	 */
	private void buildTextIndexInfo(final RPage pPage, final DocIndexArticleLine pDocIndexArticleLine,
			final List<DocIndexExtractorImpl> docIndexExtractors, final Map<DocIndexExtractorImpl, Value> markerByExtractor,
			final ArticleLineInfo articleLineCurrent, final double firstIndexPositionNext) {

		final double firstIndexByDirection = articleLineCurrent.getFirstIndexByDirection(pDocIndexArticleLine.getArticleDirection());

		docIndexExtractors.forEach(textExtractor -> {
			IndexInfo newIndex;
			if (textExtractor.getValueExtractor() != null && textExtractor.getValueExtractor() instanceof ElementExtractorRegex) {
				final Rectangle textZone = getTextSearchZone(pPage, markerByExtractor, articleLineCurrent, firstIndexByDirection,
						firstIndexPositionNext, textExtractor, pDocIndexArticleLine.getArticleDirection());
				final ElementExtractorRegex elementExtractorRegex = (ElementExtractorRegex) textExtractor.getValueExtractor();
				// Collects the page's detection inside the computed zone, then overwrites its text
				// with the part the regex extracts before the index is built.
				final DetectionUnitSource detectionUnit = pPage.getDetectionFromZone(textZone);
				detectionUnit.setText(elementExtractorRegex.extractText(detectionUnit.getText()));
				newIndex = textExtractor
						.buildIndexInfo(pPage.getNumPage(), IndexInfoSource.DOCUMENT, null, detectionUnit);	
			} else {
				newIndex = textExtractor.buildIndexInfo(pPage.getNumPage(), IndexInfoSource.NONE, null, null);
			}
			articleLineCurrent.addIndexInfo(newIndex);
		});
	}

	/**
	 * Chooses the zone strategy in priority order: the marker found in findTextIndexes, then the
	 * configured value zone, then the smallest gap between indexes of the line.
	 */
	private Rectangle getTextSearchZone(final RPage pPage, final Map<DocIndexExtractorImpl, Value> markerByExtractor,
			final ArticleLineInfo articleLineCurrent, final double highestIndexPositionCurrent,
			final double highestIndexPositionNext, final DocIndexExtractorImpl textExtractor,
			final ArticleDirection pArticleDirection) {
		final Value marker = markerByExtractor.get(textExtractor);
		if (marker != null) {
			return getTextSearchZoneWithMarker(pPage, articleLineCurrent, highestIndexPositionCurrent, highestIndexPositionNext, marker,
					pArticleDirection);
		} else if (textExtractor.getValueExtractor() != null && textExtractor.getValueExtractor().getZoneInfo() != null &&
				textExtractor.getValueExtractor().getZoneInfo().zone != null) {
			return getTextSearchZoneWithValue(pPage, articleLineCurrent, highestIndexPositionCurrent, highestIndexPositionNext, textExtractor,
					pArticleDirection);
		}

		return getTextSearchZoneFromGap(pPage, articleLineCurrent, highestIndexPositionCurrent, highestIndexPositionNext, pArticleDirection);
	}

	/**
	 * Along the direction, the zone spans from the current line's first position to the next
	 * line's first position. Across it, the zone starts as the full page and is narrowed to the
	 * pair of consecutive indexes whose combined span is smallest. Example (Horizontal): pairs
	 * spanning Y 100..160 (60) and Y 200..230 (30) give y1 = 200 and y2 = 230.
	 */
	private Rectangle getTextSearchZoneFromGap(final RPage pPage, final ArticleLineInfo articleLineCurrent,
			final double firstIndexPositionCurrent, final double firstIndexPositionNext,
			final ArticleDirection pArticleDirection) {
		double x1 = pArticleDirection == ArticleDirection.Horizontal ? firstIndexPositionCurrent : pPage.getRectangle().getX1();
		double x2 = pArticleDirection == ArticleDirection.Horizontal ? firstIndexPositionNext : pPage.getRectangle().getX2();
		double y1 = pArticleDirection == ArticleDirection.Horizontal ? pPage.getRectangle().getY1() : firstIndexPositionCurrent;
		double y2 = pArticleDirection == ArticleDirection.Horizontal ? pPage.getRectangle().getY2() : firstIndexPositionNext;

		// Starts at the page extent, so any pair spanning less than the page can be chosen.
		double smallestGap = pArticleDirection == ArticleDirection.Horizontal ? pPage.getRectangle().getY2() : pPage.getRectangle().getX2();
		DocumentIndexInfo firstGapIndex = null;
		DocumentIndexInfo lastGapIndex = null;
		for (int iIdx1 = 0; iIdx1 < articleLineCurrent.getIndexInfos().size(); iIdx1++) {
			final IndexInfo idx1Raw = articleLineCurrent.getIndexInfos().get(iIdx1);
			if (!(idx1Raw instanceof DocumentIndexInfo)) continue;
			final DocumentIndexInfo idx1 = (DocumentIndexInfo) idx1Raw;
			if (idx1.getValue() == null || idx1.getValue().getRectangle() == null) continue;
			// Pairs each positioned index with the index that getAfterIndexInfo returns after it;
			// an index with none is skipped.
			final DocumentIndexInfo idx2 = articleLineCurrent.getAfterIndexInfo(idx1.getValue().getRectangle(), pArticleDirection);
			if (idx2 == null) continue;
			final double gap;
			if (pArticleDirection == ArticleDirection.Horizontal) {
				gap = idx2.getValue().getRectangle().getY2() - idx1.getValue().getRectangle().getY1();
			} else {
				gap = idx2.getValue().getRectangle().getX2() - idx1.getValue().getRectangle().getX1();
			}
			// Strict comparison, so among equal spans the first pair found is kept.
			if (gap < smallestGap) {
				smallestGap = gap;
				firstGapIndex = idx1;
				lastGapIndex = idx2;
			}
		}
		// If no pair qualified, the zone keeps the full page extent across the direction.
		if (firstGapIndex != null) {
			if (pArticleDirection == ArticleDirection.Horizontal) {
				y1 = firstGapIndex.getValue().getRectangle().getY1();
				y2 = lastGapIndex.getValue().getRectangle().getY2();
			} else {
				x1 = firstGapIndex.getValue().getRectangle().getX1();
				x2 = lastGapIndex.getValue().getRectangle().getX2();
			}
		}

		return new Rectangle(x1, y1, x2, y2);
	}

	private Rectangle getTextSearchZoneWithValue(final RPage pPage, final ArticleLineInfo articleLineCurrent,
			final double firstIndexPositionCurrent, final double firstIndexPositionNext,
			final DocIndexExtractorImpl textExtractor, final ArticleDirection pArticleDirection) {
		// The configured zone holds percentages of the page. Multiplying by X2/100 or Y2/100
		// converts them to page units; for example, with X2 = 2000, a zone X1 of 10 becomes 200.
		final double percentCalculX = pPage.getRectangle().getX2() / 100;
		final double percentCalculY = pPage.getRectangle().getY2() / 100;
		double x1 = pArticleDirection == ArticleDirection.Horizontal ? firstIndexPositionCurrent :
				textExtractor.getValueExtractor().getZoneInfo().zone.getX1() * percentCalculX;
		double x2 = pArticleDirection == ArticleDirection.Horizontal ? firstIndexPositionNext :
				textExtractor.getValueExtractor().getZoneInfo().zone.getX2() * percentCalculX;
		double y1 = pArticleDirection == ArticleDirection.Horizontal ?
				textExtractor.getValueExtractor().getZoneInfo().zone.getY1() * percentCalculY : firstIndexPositionCurrent;
		double y2 = pArticleDirection == ArticleDirection.Horizontal ?
				textExtractor.getValueExtractor().getZoneInfo().zone.getY2() * percentCalculY : firstIndexPositionNext;
		// A zero-size rectangle at the zone's centre, used only to find the line's indexes before
		// and after that point.
		final Rectangle centerZone = new Rectangle(
				textExtractor.getValueExtractor().getZoneInfo().zone.getCenter().getX() * percentCalculX,
				textExtractor.getValueExtractor().getZoneInfo().zone.getCenter().getY() * percentCalculY,
				textExtractor.getValueExtractor().getZoneInfo().zone.getCenter().getX() * percentCalculX,
				textExtractor.getValueExtractor().getZoneInfo().zone.getCenter().getY() * percentCalculY);
		final DocumentIndexInfo beforeIndex = articleLineCurrent.getBeforeIndexInfo(centerZone, pArticleDirection);
		if (beforeIndex != null) {
			if (pArticleDirection == ArticleDirection.Horizontal) {
				// The start edge moves only forward, to the end of the preceding index, so the
				// zone never grows past the configured one.
				y1 = beforeIndex.getValue().getRectangle().getY2() > y1 ? beforeIndex.getValue().getRectangle().getY2() : y1;
			} else {
				x1 = beforeIndex.getValue().getRectangle().getX2() > x1 ? beforeIndex.getValue().getRectangle().getX2() : x1;
			}
		}
		final DocumentIndexInfo afterIndex = articleLineCurrent.getAfterIndexInfo(centerZone, pArticleDirection);
		if (afterIndex != null) {
			if (pArticleDirection == ArticleDirection.Horizontal) {
				// The end edge moves only backward, to the start of the following index.
				y2 = afterIndex.getValue().getRectangle().getY1() < y2 ? afterIndex.getValue().getRectangle().getY1() : y2;
			} else {
				x2 = afterIndex.getValue().getRectangle().getX1() < x2 ? afterIndex.getValue().getRectangle().getX1() : x2;
			}
		}

		return new Rectangle(x1, y1, x2, y2);
	}

	/**
	 * Sets the zone to the same bounds along the direction as the gap strategy. Across the
	 * direction, the zone is placed next to the line's indexes that lie before and after the
	 * marker rectangle. When such an index exists, the bound is replaced outright rather than
	 * compared with the page edge.
	 */
	private Rectangle getTextSearchZoneWithMarker(final RPage pPage, final ArticleLineInfo articleLineCurrent,
			final double firstIndexPositionCurrent, final double firstIndexPositionNext, final Value marker,
			final ArticleDirection pArticleDirection) {
		double x1 = pArticleDirection == ArticleDirection.Horizontal ? firstIndexPositionCurrent : pPage.getRectangle().getX1();
		double x2 = pArticleDirection == ArticleDirection.Horizontal ? firstIndexPositionNext : pPage.getRectangle().getX2();
		double y1 = pArticleDirection == ArticleDirection.Horizontal ? pPage.getRectangle().getY1() : firstIndexPositionCurrent;
		double y2 = pArticleDirection == ArticleDirection.Horizontal ? pPage.getRectangle().getY2() : firstIndexPositionNext;
		final DocumentIndexInfo beforeIndex = articleLineCurrent.getBeforeIndexInfo(marker.rectangle, pArticleDirection);
		if (beforeIndex != null) {
			if (pArticleDirection == ArticleDirection.Horizontal) {
				// The start is placed 5 units past the end of the index before the marker.
				y1 = beforeIndex.getValue().getRectangle().getY2() + 5;
			} else {
				x1 = beforeIndex.getValue().getRectangle().getX2() + 5;
			}
		}
		final DocumentIndexInfo afterIndex = articleLineCurrent.getAfterIndexInfo(marker.rectangle, pArticleDirection);
		if (afterIndex != null) {
			if (pArticleDirection == ArticleDirection.Horizontal) {
				// The end is placed 5 units past the start of the index after the marker.
				y2 = afterIndex.getValue().getRectangle().getY1() + 5;
			} else {
				x2 = afterIndex.getValue().getRectangle().getX1() + 5;
			}
		}
		return new Rectangle(x1, y1, x2, y2);
	}

	/**
	 * Generate indexArticleLine combination
	 * @param docIndexArticleLine Index Article line
	 * @param sortedSetIndexes sorted list of indexes
	 * @param docIndexes Doc indexes
	 * @param valuesOfIndex values of indexes
	 * @param iPv current index
	 * @return list of articleLine info
	 */
	private List<ArticleLineInfo> generateIndexArticleCombination(final RDocument pDocument,
			final DocIndexArticleLine docIndexArticleLine, final Map<DocIndexes, TreeSet<DocumentIndexInfo>> sortedSetIndexes,
			final DocIndexes docIndexes, final List<DocumentIndexInfo> valuesOfIndex, final int iPv) {
		final List<ArticleLineInfo> articleLinesPage = new ArrayList<>();
		// pv is the anchor value; every line built here contains it.
		final DocumentIndexInfo pv = valuesOfIndex.get(iPv);

		//Find the others indexes which are on the same line of the current value.
		final Map<DocIndexes, List<DocumentIndexInfo>> filteredValues = filterIndexInSuspectedLine(pDocument, sortedSetIndexes, docIndexes,
				valuesOfIndex, iPv, pv, docIndexArticleLine);

		//Generate the combination between the different value of indexes
		final Map<DocIndexes, Integer> cursors = new HashMap<>();

		// Each cursor starts at the last candidate of its index. Indexes with no candidate on this
		// band get no cursor and never appear in the lines.
		for (final Map.Entry<DocIndexes, List<DocumentIndexInfo>> filteredValue : filteredValues.entrySet()) {
			if (!filteredValue.getValue().isEmpty()) {
				cursors.put(filteredValue.getKey(), filteredValue.getValue().size() - 1);
			}
		}

		// A single anchor with no other values still needs a decision, because the odometer below
		// needs at least one cursor.
		boolean doWhile = true;

		if (cursors.isEmpty()) {
			// no other index value on this line: only a line searching a single non-text index can be built
			if (docIndexArticleLine != null && docIndexArticleLine.getNonTextIndexToSearch().size() == 1) {
				final ArticleLineInfo articleLineInfos = docIndexArticleLine.toArticleLineInfo(pv.getNumPage());
				articleLineInfos.getIndexInfos().add(pv);
				if (checkArticleLine(docIndexArticleLine, articleLineInfos)) {
					//keep only if matching grid (every rectangle different...)
					articleLinesPage.add(articleLineInfos);
				}
			}
			doWhile = false;
		}
		// Enumerates every choice of one candidate, or none, per other index, so the number of
		// lines tried is the product of (candidates + 1). Example: A with 2 candidates and B with
		// 1 give 3 * 2 = 6 tries, including pv alone.
		while (doWhile) {
			final ArticleLineInfo articleLineInfos = docIndexArticleLine.toArticleLineInfo(pv.getNumPage());
			articleLineInfos.getIndexInfos().add(pv);
			for (final Map.Entry<DocIndexes, Integer> cursIndex : cursors.entrySet()) {
				// A cursor at -1 means this index is left out of the combination.
				if (cursIndex.getValue() >= 0) {
					articleLineInfos.getIndexInfos().add(filteredValues.get(cursIndex.getKey()).get(cursIndex.getValue()));
				}
			}
			if (checkArticleLine(docIndexArticleLine, articleLineInfos)) {
				//keep only if matching grid (every rectangle different...)
				articleLinesPage.add(articleLineInfos);
			}
			// Advances like an odometer, counting down from the last key. A cursor still above -1
			// is decremented and the step ends; a cursor at -1 is reset to its last candidate and
			// the carry moves to the previous key. The key order is stable because replace does
			// not change the map's structure.
			final ArrayList<DocIndexes> keys = new ArrayList<>(cursors.keySet());
			for (int i = keys.size() - 1; i >= 0; i--) {
				final DocIndexes docCurs = keys.get(i);
				// The enumeration ends when the carry reaches the first key while it is already at
				// -1.
				if (i == 0 && cursors.get(docCurs) == -1) {
					doWhile = false;
				} else if (cursors.get(docCurs) != -1) {
					cursors.replace(docCurs, cursors.get(docCurs) - 1);
					break;
				} else {
					cursors.replace(docCurs, filteredValues.get(docCurs).size() - 1);
				}
			}
		}
		return articleLinesPage;
	}

	/**
	 * Filter the indexes which are not on the same line
	 * @param sortedSetIndexes sorted set of indexes
	 * @param docIndexes indexes
	 * @param valuesOfIndex indexes values
	 * @param iPv current index
	 * @param pv current index value
	 * @param pDocIndexArticleLine Article Line controller
	 * @return Map of Doc Indexes
	 */
	private Map<DocIndexes, List<DocumentIndexInfo>> filterIndexInSuspectedLine(final RDocument pDocument,
			final Map<DocIndexes, TreeSet<DocumentIndexInfo>> sortedSetIndexes, final DocIndexes docIndexes,
			final List<DocumentIndexInfo> valuesOfIndex, final int iPv, final DocumentIndexInfo pv,
			final DocIndexArticleLine pDocIndexArticleLine) {

		// Bounds are taken from pv's own index: the nearest earlier and later values that no
		// longer overlap pv along the direction. Values of the other indexes lying between those
		// bounds are the candidates for pv's line.
		DocumentIndexInfo previousIndex = null;
		DocumentIndexInfo nextIndex = null;

		// Walks back from iPv-1 while the reached value's centre is still past pv's start. It
		// stops on the first value that is clear of pv, or on the first element. Example: if
		// values[2] overlaps pv at iPv 3 but values[1] does not, the lower bound is values[1].
		if (iPv > 0) {
			int offset = -1;
			// Lower bound: walk back while the reached value still overlaps the start of pv
			while ((iPv + offset) >= 0
					&& (previousIndex == null || recIsAlmostOnSameLineStart(pv, previousIndex, pDocIndexArticleLine.getArticleDirection()))) {
				previousIndex = valuesOfIndex.get(iPv + offset);
				offset--;
			}
		} else {
			// For the first value, a placeholder built from an empty detection stands in as the
			// lower bound.
			previousIndex = new FakeIndexInfo(new DetectionUnitSource());
		}
		// Mirrors the backward walk, stopping on the first later value whose centre lies before
		// pv's end.
		if (iPv < valuesOfIndex.size() - 1) {
			int offset = 1;
			// Upper bound: walk forward while the reached value still overlaps the end of pv
			while ((iPv + offset) < valuesOfIndex.size()
					&& (nextIndex == null || recIsAlmostOnSameLineDown(pv, nextIndex, pDocIndexArticleLine.getArticleDirection()))) {
				nextIndex = valuesOfIndex.get(iPv + offset);
				offset++;
			}
		} else {
			// For the last value, the upper bound is a placeholder whose corner sits at the page's
			// X2, Y2. By the position key of calculVerticalPositionOfIndex it ranks at or after
			// any value on the page.
			nextIndex = new FakeIndexInfo(new DetectionUnitSource("",
					new Rectangle(pDocument.getPage(pv.getNumPage()).getRectangle().getX2(),
							pDocument.getPage(pv.getNumPage()).getRectangle().getY2(), 0.0, 0.0), ""));
		}

		final Map<DocIndexes, List<DocumentIndexInfo>> filteredValues = new HashMap<>();
		for (final Map.Entry<DocIndexes, TreeSet<DocumentIndexInfo>> entry : sortedSetIndexes.entrySet()) {
			// pv's own index is excluded; its other values belong to neighbouring lines.
			if (entry.getKey() != docIndexes) {
				// Both bounds are inclusive, and the TreeSet's position comparator decides
				// membership.
				final List<DocumentIndexInfo> subListAcceptableValues = new ArrayList<>(
						entry.getValue().subSet(previousIndex, true, nextIndex, true));

				//When there is a marker, if there are have one marker with his value which are aligned (vertical or horizontal alignment),
				//only take this rectangle.
				final List<DocumentIndexInfo> listFinal = filterValuesIfAlignedWithMarker(subListAcceptableValues);

				filteredValues.put(entry.getKey(), listFinal);
			}
		}

		return filteredValues;
	}

	private List<DocumentIndexInfo> filterValuesIfAlignedWithMarker(final List<DocumentIndexInfo> pList) {
		// Keeps only candidates whose marker rectangle is almost aligned with their value
		// rectangle, if there is at least one such candidate. Candidates lacking a marker or value
		// never count as aligned.
		final List<DocumentIndexInfo> alignedValues = pList.stream()
				.filter(pairValue -> pairValue.getMarker() != null &&
						pairValue.getValue() != null &&
						RectangleUtils.isAlmostAligned(
								pairValue.getMarker().getRectangle(),
								pairValue.getValue().getRectangle()))
				.collect(Collectors.toList());

		// If we have at least one aligned value, use only this ones which are aligned
		if (!alignedValues.isEmpty()) return alignedValues;
		//else, use all values
		return pList;
	}

	private boolean recIsAlmostOnSameLineStart(final DocumentIndexInfo pv, final DocumentIndexInfo pvBefore,
			final ArticleDirection pArticleDirection) {
		// A missing rectangle on either side returns false, which ends the bound walk in
		// filterIndexInSuspectedLine.
		if (pvBefore.getValue() == null || pvBefore.getValue().getRectangle() == null ||
				pv.getValue() == null || pv.getValue().getRectangle() == null) return false;

		if (pArticleDirection == ArticleDirection.Horizontal) {
			// Overlap test: the earlier value's centre lies beyond pv's start edge along the
			// direction (X when Horizontal, Y otherwise).
			return pvBefore.getValue().getRectangle().getCenter().getX() > pv.getValue().getRectangle().getX1();
		}
		return pvBefore.getValue().getRectangle().getCenter().getY() > pv.getValue().getRectangle().getY1();
	}

	private boolean recIsAlmostOnSameLineDown(final DocumentIndexInfo pv, final DocumentIndexInfo pvAfter,
			final ArticleDirection pArticleDirection) {
		if (pvAfter.getValue() == null || pvAfter.getValue().getRectangle() == null
				|| pv.getValue() == null || pv.getValue().getRectangle() == null) return false;

		if (pArticleDirection == ArticleDirection.Horizontal) {
			// The later value's centre lies before pv's end edge along the direction.
			return pvAfter.getValue().getRectangle().getCenter().getX() < pv.getValue().getRectangle().getX2();
		}
		return pvAfter.getValue().getRectangle().getCenter().getY() < pv.getValue().getRectangle().getY2();
	}

	private boolean shouldRemoveArticleLine(final List<ArticleLineInfo> articleLineInfos, final int nbMarkerToRemove) {
		// Pruning continues only while the list is over the limit and some line would survive the
		// next cut, so this can never empty the list.
		return articleLineInfos.size() > this.maxArticlesLineToFilter &&
				articleLineInfos.stream().anyMatch(a -> a.getNbAlignedValueWithMarker() > nbMarkerToRemove);
	}

	private List<ArticleLineInfo> filterArticleLinesByLeftAligment(final List<ArticleLineInfo> articleLineInfos,
			final ArticleDirection pArticleDirection) {
		List<ArticleLineInfo> articleLineInfosResult = new LinkedList<>();
		int nbMarkerToDelete = 0;
		if (articleLineInfos != null) {

			// Raises the required aligned-with-marker count one step at a time. Example: with more
			// lines than the limit, lines with 0 aligned values go first; if still too many and
			// some line has more than 1, lines with 1 or fewer go next.
			while (shouldRemoveArticleLine(articleLineInfos, nbMarkerToDelete)) {
				final int deleteM = nbMarkerToDelete;
				// Removes lines from the caller's list itself.
				articleLineInfos.removeIf(a -> a.getNbAlignedValueWithMarker() <= deleteM);
				nbMarkerToDelete++;
			}


			//Comparison of Articles Line (if there is two value which are in the same rectangle),
			//pick the more complete, eventually the more regular or the one with more values aligned with their marker

			final Map<Integer, List<ArticleLineInfo>> groupedArticleLines = articleLineInfos.stream()
					.collect(Collectors.groupingBy(a -> a.getIndexInfos().size()));

			// Groups are handled from the most indexes to the fewest.
			final List<Integer> sortedKeys = new ArrayList<>(groupedArticleLines.keySet());
			sortedKeys.sort((firstKey, secondKey) -> secondKey - firstKey);


			//the principle here is that every elements of the group are alike
			//so we can compare.
			for (final Integer nbIndexKey : sortedKeys) {
				final List<ArticleLineInfo> subLineInfos = groupedArticleLines.get(nbIndexKey);
				// Lines already kept come from larger groups, so they win every conflict on size
				// with this group's lines. The comparison still catches a smaller line that reuses
				// one of their rectangles.
				subLineInfos.addAll(articleLineInfosResult); // add already filtered, in order to check values are not already in the final result
				final HashSet<ArticleLineInfo> articleToRemove = new HashSet<>();
				// Two lines conflict when they hold the same index id at an equal rectangle.
				// Exactly one of each conflicting pair is marked, and a marked line is compared no
				// further.
				for (int a1 = 0; a1 < subLineInfos.size(); a1++) {
					final ArticleLineInfo articleLineA1 = subLineInfos.get(a1);
					if (articleLineA1.getIndexInfos() != null && !articleToRemove.contains(articleLineA1)) {
						for (final DocumentIndexInfo i1 : articleLineA1.getDocumentIndexInfos()) {
							if (i1.getValue() != null && !articleToRemove.contains(articleLineA1)) {
								for (int a2 = a1 + 1; a2 < subLineInfos.size(); a2++) {
									final ArticleLineInfo articleLineA2 = subLineInfos.get(a2);
									if (!articleToRemove.contains(articleLineA2)) {
										final DocumentIndexInfo indexToCompare = articleLineA2.getIndexDocumentIndexInfoByID(i1.getId());
										if (indexToCompare != null && indexToCompare.getValue() != null) {
											// Tie-break order for a conflict: more indexes wins.
											// Then a line whose average gap exceeds ten times the
											// other's loses. Then more values aligned with their
											// marker wins. Then the smaller average gap wins. On a
											// full tie the earlier line, A1, is dropped.
											if (i1.getValue().getRectangle().equals(indexToCompare.getValue().getRectangle())) {
												//two indexes are at the same place.
												if (articleLineA1.getIndexInfos().size() > articleLineA2.getIndexInfos().size()) {
													articleToRemove.add(articleLineA2);
												} else if (articleLineA1.getIndexInfos().size() < articleLineA2.getIndexInfos().size()) {
													articleToRemove.add(articleLineA1);
												} else if (articleLineA2.getAverageGap(pArticleDirection) * multiplierAverageImportantGap < articleLineA1.getAverageGap(pArticleDirection)) {
													articleToRemove.add(articleLineA1);
												} else if (articleLineA1.getAverageGap(pArticleDirection) * multiplierAverageImportantGap < articleLineA2.getAverageGap(pArticleDirection)) {
													articleToRemove.add(articleLineA2);
												} else if (articleLineA1.getNbAlignedValueWithMarker() < articleLineA2.getNbAlignedValueWithMarker()) {
													articleToRemove.add(articleLineA1);
												} else if (articleLineA1.getNbAlignedValueWithMarker() > articleLineA2.getNbAlignedValueWithMarker()) {
													articleToRemove.add(articleLineA2);
												} else if (articleLineA2.getAverageGap(pArticleDirection) > articleLineA1.getAverageGap(pArticleDirection)) {
													articleToRemove.add(articleLineA2);
												} else {
													articleToRemove.add(articleLineA1);
												}
											}

										}
									}
								}
							}
						}

					}
				}

				//Remove the rejected article lines
				subLineInfos.removeAll(articleToRemove);
				// The survivors, this group's lines followed by the earlier results, become the
				// base that the next, smaller group is compared with.
				articleLineInfosResult = subLineInfos;
			}
		}

		// A null input yields an empty list.
		return articleLineInfosResult;
	}

	private boolean checkArticleLine(final DocIndexArticleLine docIndexArticleLine, final ArticleLineInfo articleLineInfos) {
		// Checks run cheapest first: a -1 average gap rejects the line before the rectangle and
		// rule checks run.
		return articleLineInfos.getAverageGap(docIndexArticleLine.getArticleDirection()) != -1
				&& checkArticleLineRectangles(docIndexArticleLine, articleLineInfos)
				&& checkArticleLineRules(docIndexArticleLine, articleLineInfos);
	}

	private boolean checkArticleLineRules(final DocIndexArticleLine docIndexArticleLine, final ArticleLineInfo articleLineInfos) {
		// Every activated extractor must accept the line's document indexes. A non-mandatory
		// extractor is passed true in the first flag, and only rules whose search constraint is
		// not None are considered.
		return docIndexArticleLine.getDocIndexExtractorImplsActivated().stream()
				.allMatch(extractor -> extractor.isRuleValid(
						articleLineInfos.getDocumentIndexInfos(), !extractor.getIsMandatory(), false, false,
						r -> r.getSearchConstraint() != SearchConstraint.None
				));
	}

	/**
	 * checkArticleLine that has a majority of indexes, and 2 differents indexes can't have the same point in the document
	 * @param line article line definition
	 * @param articleLine articleLine
	 * @return true or false
	 */
	private boolean checkArticleLineRectangles(final DocIndexArticleLine line, final ArticleLineInfo articleLine) {
		// The line must hold more than 60% of the active captured indexes. Example: with 5 active
		// indexes, 5 * 0.60 = 3.0, so 3 values fail and 4 pass. Any two valued indexes must then
		// have distinct rectangles, and a valued index with no rectangle rejects the line.
		if (line.getNBActiveCapturedIndex() * 0.60 < articleLine.getIndexInfos().size()) {
			final List<DocumentIndexInfo> infos = articleLine.getDocumentIndexInfos();
			for (int i1 = 0; i1 < infos.size(); i1++) {
				for (int i2 = i1 + 1; i2 < infos.size(); i2++) {
					if (infos.get(i1).getValue() != null && infos.get(i2).getValue() != null) {
						if (infos.get(i1).getValue().getRectangle() == null) return false;
						if (infos.get(i2).getValue().getRectangle() == null) return false;
						if (infos.get(i1).getValue().getRectangle().equals(infos.get(i2).getValue().getRectangle())) return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Order the indexes regarding their positions.
	 * Each section is row where the indice 0 is the first indice of this docIndexes
	 * @param pIndexes list of doc indexes
	 * @param pRPage current page
	 * @return Map of DocIndexes by List of indexes
	 */
	private Map<DocIndexes, TreeSet<DocumentIndexInfo>> sortByPosition(final List<DocIndexes> pIndexes, final RPage pRPage,
			final ArticleDirection pArticleDirection) {

		// Each index's values go into a TreeSet keyed by position, so values of one index sharing
		// a position key are kept only once.
		final Map<DocIndexes, TreeSet<DocumentIndexInfo>> sortedSet = new HashMap<>();

		pIndexes.forEach(p -> {
			final TreeSet<DocumentIndexInfo> list = new TreeSet<>(Comparator.comparingDouble(pv -> calculVerticalPositionOfIndex(pRPage, pv, pArticleDirection)));

			list.addAll(extractIndexInfo.toIndexInfos(p));

			sortedSet.put(p, list);
		});

		return sortedSet;
	}

	private double calculVerticalPositionOfIndex(RPage pRPage, DocumentIndexInfo pv, ArticleDirection pArticleDirection) {
		if (pv != null && pv.getValue() != null && pv.getValue().getRectangle() != null && pRPage != null && pRPage.getRectangle() != null) {
			if (pArticleDirection == ArticleDirection.Horizontal) {
				// Combines both axes into one key: the position along the direction times the page
				// extent, plus the cross position. Example with page Y2 = 1000: X1 = 50, Y1 = 300
				// gives 50300, which sorts before X1 = 51, Y1 = 0 at 51000.
				return pv.getValue().getRectangle().getX1() * pRPage.getRectangle().getY2() + pv.getValue().getRectangle().getY1();
			}
			return pv.getValue().getRectangle().getY1() * pRPage.getRectangle().getX2() + pv.getValue().getRectangle().getX1();
		}
		// Values without a rectangle, or a page without one, get 0 and sort first.
		return 0;
	}

	/**
	 * If a regexp search a multiple time the same index, regroup those indexes to avoid collisions in the futur with multiple time the same value
	 * @param nonSystemPagesIndexes result of the regexps
	 * @return a flatten list without collision
	 */
	private List<DocIndexes> flattenResultList(final Map<String, DocIndexes> nonSystemPagesIndexes) {
		// Keeps the first DocIndexes seen for each id and appends the indexes of later ones with
		// that id to it. The merge changes that DocIndexes object, which is also a value of the
		// input map. The output follows the map's iteration order.
		final List<DocIndexes> indexes = new ArrayList<>();
		for (final DocIndexes currentIndex : nonSystemPagesIndexes.values()) {

			DocIndexes existingDocIndexes = null;
			for (final DocIndexes idx : indexes) {
				if (currentIndex.getId().equals(idx.getId())) {
					existingDocIndexes = idx;
				}
			}

			//Multiple time the same indexes, so we cumulates them.
			if (existingDocIndexes != null) {
				existingDocIndexes.addIndexes(currentIndex.getIndexes());
			} else {
				indexes.add(currentIndex);
			}
		}
		return indexes;
	}

}
