package src.workflow.finder;

import com.google.inject.Inject;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.business.document.builder.DocIndexArticleLine;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorSimpleGroup;
import com.drarotro.easycapture.core.business.document.builder.ExtractIndexInfo;
import com.drarotro.easycapture.core.business.document.builder.TemplateEngine;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.docData.DocIndexes;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Point;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.physical.RectangleUtils;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.services.template.transcod.TranscodValueService;
import com.drarotro.easycapture.core.template.Template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import src.workflow.finder.element.AOBElementToCombine;
import src.workflow.finder.element.OBElementToCombine;
import src.workflow.finder.element.OBGroupToCombine;

public class IndexesFinder {

	private final CombinationFinder combinationFinder;
	private final ArticleLineFinder articleLineFinder;
	private final ExtractIndexInfo extractIndexInfo;
	private final TranscodValueService transcodValueService;

	private final int maxPagesToInterpret;
	private final int maxResultGroupSearchLimit;
	private final int limitToRemoveDeduced;
	private final int maxSizeOfCartesianWithoutAloneIndex;

	@Inject
	public IndexesFinder(IOBConfiguration configuration, CombinationFinder pCombinationFinder, ArticleLineFinder pArticleLineFinder, ExtractIndexInfo extractIndexInfo,
						 TranscodValueService pTranscodValueService) {
		this.combinationFinder = pCombinationFinder;
		this.articleLineFinder = pArticleLineFinder;
		this.extractIndexInfo = extractIndexInfo;
		this.transcodValueService = pTranscodValueService;

		this.maxPagesToInterpret = configuration.getInt("app.engine.indexFinder.maxPageNumberToInterpret", 10);
		this.maxResultGroupSearchLimit = configuration.getInt("app.engine.resultGroups.searchLimit", 1000);
		this.limitToRemoveDeduced = configuration.getInt("app.engine.valueDeduced.limitToRemove", 75000);
		this.maxSizeOfCartesianWithoutAloneIndex = configuration.getInt("app.engine.cartesianProduct.withoutAloneIndex.maxSize", 500000);
	}

	/**
	 * Extracts and returns list of IndexInfo for a document
	 * corresponding to rules without groups
	 *
	 * @param pDocument        to search in
	 * @param template		   rules to find value
	 * @param pBean for lastDocument
	 * @return list of Index Info
	 */
	public List<IndexInfo> getIndexesWithoutRules(RDocument pDocument, Template template, DocumentBean pBean) {
		FlatDocumentIndexes oldFlatDocumentIndexes = pBean.getFlatDocumentIndexes();

		List<DocIndexExtractorImpl> indexesWithoutRulesOrGroup = template.getIndexesWithoutRulesOrGroup();

		List<DocIndexExtractorImpl> indexesWithoutRulesOrGroupNotLocked = new LinkedList<>();
		List<IndexInfo> indexInfos = new LinkedList<>();

		//prepare locked values
		if (oldFlatDocumentIndexes != null) {
			//search locked indexes
			for (DocIndexExtractorImpl extractor : indexesWithoutRulesOrGroup) {
				// An index is kept from the previous pass only when its value is locked.
				// Everything else, including extractors with no prior info, is searched again.
				DocumentIndexInfo info = oldFlatDocumentIndexes.getIndexInfoByID(extractor.getId());
				if (info != null && info.getLockValue()) {
					indexInfos.add(info);
				} else {
					indexesWithoutRulesOrGroupNotLocked.add(extractor);
				}
			}
		} else {
			// The template list itself is reused when there is no previous state; it is only read
			// after this point.
			indexesWithoutRulesOrGroupNotLocked = indexesWithoutRulesOrGroup;
		}

		//search and add not locked values
		indexInfos.addAll(getIndexInfosWithoutRulesFromDocument(pDocument, template, pBean, indexesWithoutRulesOrGroupNotLocked));

		return indexInfos;
	}

	/**
	 * Get IndexInfo from a document, based on a list of document Index Info
	 * Extractor
	 *
	 * @param pDocument to search in
	 * @param indexesWithoutRulesOrGroup to search
	 * @return list of document Index Info
	 */
	private List<IndexInfo> getIndexInfosWithoutRulesFromDocument(RDocument pDocument, Template template, DocumentBean pBean, List<DocIndexExtractorImpl> indexesWithoutRulesOrGroup) {
		List<RPage> rpages = getPagesToInterpret(pDocument);

		List<DocIndexes> compilation = getIndexesFromExtractors(indexesWithoutRulesOrGroup, rpages, template.getParentID(), pBean.getBuyer(), pBean.getThirdPart());

		List<IndexInfo> indexInfos = new LinkedList<>();
		for (DocIndexes docindexes : compilation) {
			DocumentIndexInfo info = extractIndexInfo.extractNearestIndexInfo(rpages, docindexes);
			if (info == null) {
				info = docindexes.buildNullIndexInfo();
			}

			// Transcoding runs on every result, including the null index info built when nothing
			// was found near the pages.
			info.getValue().setText(transcodValueService.applyTranscoding(docindexes, info.getValue().getSourceValue()));
			indexInfos.add(info);
		}
		return indexInfos;
	}

	/**
	 * Extracts and returns list of IndexInfo for a document
	 * corresponding to restrictions
	 *
	 * @param pDocument        to search in
	 * @param template rules to find value
	 * @return list of Index Info
	 */
	public List<IndexInfo> getOtherIndexeFromRestriction(RDocument pDocument, Template template, DocumentBean pBean) {
		List<List<DocIndexExtractor>> groupSetOfExtractor = template.getSetOfExtracorsWithRules();
		List<RPage> rpages = getPagesToInterpret(pDocument);

		return groupSetOfExtractor.stream()
				.flatMap(extractors -> getIndexesFromRestriction(rpages, extractors, template.getParentID(), pBean).stream())
				.collect(Collectors.toList());

	}

	/**
	 * select pages to interpret in a document
	 *
	 * @param pDocument to select pages
	 * @return a list off RPage
	 */
	private List<RPage> getPagesToInterpret(RDocument pDocument) {
		if (pDocument == null)
			return Collections.emptyList();

		List<RPage> pagesToInterpret = new ArrayList<>();
		for (int i = 1; i <= pDocument.getNbPage(); i++) {
			// Beyond the page limit only the first two and last two pages are read. With 12 pages
			// and the default limit of 10, pages 1, 2, 11 and 12 are interpreted; with 10 pages or
			// fewer every page is kept. Page numbers run from 1 to getNbPage(), and pages that
			// come back null are skipped.
			if (pDocument.getNbPage() <= this.maxPagesToInterpret || i <= 2 || i > pDocument.getNbPage() - 2) {
				RPage rPage = pDocument.getPage(i);
				if (rPage != null)
					pagesToInterpret.add(rPage);
			}
		}
		return pagesToInterpret;
	}

	/**
	 * search index info on a page check restriction
	 *
	 * @param rpages to search index info
	 * @param pExtractors        to check and found
	 * @return list of indexes with value
	 */
	private List<DocumentIndexInfo> getIndexesFromRestriction(List<RPage> rpages, List<DocIndexExtractor> pExtractors,
															  String pParentID, DocumentBean pBean) {
		return getIndexesFromRestriction(rpages, pExtractors, true, pParentID, pBean);
	}

	/**
	 * Search index info on a page check restriction
	 *
	 * @param rpages        restricted pages of document to search in
	 * @param pExtractors            restricted DocIndexExtractor to search
	 * @param pInsertDeducedValue to allow to generate deduced value
	 * @return List of founded DocumentIndexInfo
	 */
	private List<DocumentIndexInfo> getIndexesFromRestriction(List<RPage> rpages,
															  List<DocIndexExtractor> pExtractors, boolean pInsertDeducedValue,
															  String pParentID, DocumentBean pBean) {
		List<AOBElementToCombine> elementsToCombine = new LinkedList<>();
		List<OBElementToCombine> allLockedIndexInfoCombined;

		FlatDocumentIndexes oldFlatDocumentIndexes = pBean.getFlatDocumentIndexes();

		// The highest page number among the interpreted pages counts as the last page. An empty
		// page list gives 0, so only page 1 would match.
		int maxNumPage = rpages.stream().mapToInt(p -> p.numPage).max().orElse(0);

		// Group extractor
		List<DocIndexExtractorSimpleGroup> extractorSimpleGroups = ListOperationUtils
				.filterAndCastList(pExtractors.stream(), DocIndexExtractorSimpleGroup.class)
				.collect(Collectors.toList());

		List<DocIndexExtractorImpl> extractorAlones = ListOperationUtils
				.filterAndCastList(pExtractors.stream(), DocIndexExtractorImpl.class)
				.collect(Collectors.toList());

		// extractors without (locked) index
		List<DocIndexExtractorImpl> extractorAlonesNotLocked = new LinkedList<>();

		// extractors with locked index in a group
		allLockedIndexInfoCombined = new LinkedList<>();

		for (DocIndexExtractorSimpleGroup groupIndex : extractorSimpleGroups) {
			// extractors without (locked) index
			List<DocIndexExtractorImpl> extractorsNotLocked = new LinkedList<>();
			List<List<DocumentIndexInfo>> resultGroupCartesian = new LinkedList<>();

			// extractors with locked index in a group
			List<OBElementToCombine> preparedIndexInfo = prepareLockedIndexes(oldFlatDocumentIndexes, groupIndex.getDocIndexExtractorImplsActivated(), extractorsNotLocked);
			allLockedIndexInfoCombined.addAll(preparedIndexInfo);

			for (RPage page : rpages) {
				boolean firstOrLastPage = isFirstOrLastPage(maxNumPage, page);

				// The first and last pages are always searched. Middle pages are searched only
				// while fewer than maxResultGroupSearchLimit group combinations have been
				// gathered. The check happens before each page, so one page can push the total
				// past the limit.
				if (firstOrLastPage || resultGroupCartesian.size() < maxResultGroupSearchLimit) {
					resultGroupCartesian.addAll(getPageCombinationForGroup(extractorsNotLocked,
							pInsertDeducedValue && firstOrLastPage,
							groupIndex.getMaxIterationNumber(), page, pParentID, pBean, preparedIndexInfo));
				}
			}
			elementsToCombine.add(new OBGroupToCombine(resultGroupCartesian, groupIndex));
		}

		// Locked alone indexes join the combination as fixed elements, and only unlocked alone
		// extractors are searched on the pages.
		List<OBElementToCombine> lockedIndexInfoCombined = prepareLockedIndexes(oldFlatDocumentIndexes, extractorAlones, extractorAlonesNotLocked);
		List<AOBElementToCombine> aloneIndexes = getIndexesFromExtractors(extractorAlonesNotLocked, rpages, pParentID, pBean.getBuyer(), pBean.getThirdPart()).stream()
				.map(doc -> new OBElementToCombine(getExtractorFromList(extractorAlonesNotLocked, doc.getId()), extractIndexInfo.toIndexInfos(doc)))
				.collect(Collectors.toList());

		elementsToCombine.addAll(aloneIndexes);
		elementsToCombine.addAll(lockedIndexInfoCombined);
		allLockedIndexInfoCombined.addAll(lockedIndexInfoCombined);

		//filter result list to contain locked values
		List<List<DocumentIndexInfo>> resultList = combinationFinder.getCombination(elementsToCombine, pInsertDeducedValue, false);
		// Combinations missing any locked value are dropped before scoring, so a locked value can
		// only be replaced by a result that keeps it.
		resultList = filterIndexCombinationToContainAllLockedValues(allLockedIndexInfoCombined, resultList);

		List<DocumentIndexInfo> bestResult = getBestResultList(resultList, pExtractors);
		// If no combination survives, the locked values alone are returned. When nothing is
		// locked, this gives an empty list.
		if (bestResult.isEmpty()) {
			bestResult = allLockedIndexInfoCombined.stream().flatMap(li -> li.getValues().stream()).collect(Collectors.toList());
		}
		return bestResult;
	}

	/**
	 * Search locked index value and prepare theirs for getCombination()
	 *
	 * @param oldFlatDocumentIndexes values to search locked value
	 * @param extractors contains extractors to check
	 * @param extractorsNotLocked contains extractors without locked values
	 * @return preparation of locked indexes
	 */

	private List<OBElementToCombine> prepareLockedIndexes(FlatDocumentIndexes oldFlatDocumentIndexes, List<DocIndexExtractorImpl> extractors, List<DocIndexExtractorImpl> extractorsNotLocked) {
		// With no previous state nothing can be locked, so every extractor is passed on to be
		// searched.
		if (oldFlatDocumentIndexes == null) {
			extractorsNotLocked.addAll(extractors);
			return Collections.emptyList();
		}

		List<OBElementToCombine> preparedIndexInfo = new LinkedList<>();
		extractors.forEach(e -> {
			// Several locked infos can share one ID, for example repeated group units; they are
			// kept together as one element.
			List<DocumentIndexInfo> infos = oldFlatDocumentIndexes.getIndexInfosByID(e.getId(), false).stream()
					.filter(AIndexInfo::getLockValue)
					.collect(Collectors.toList());

			if (!infos.isEmpty()) {
				preparedIndexInfo.add(new OBElementToCombine(e, infos));
			} else {
				extractorsNotLocked.add(e);
			}
		});
		return preparedIndexInfo;
	}

	/**
	 * Returns null when no extractor has the ID. Callers pass IDs produced from this same list.
	 */
	private DocIndexExtractorImpl getExtractorFromList(List<DocIndexExtractorImpl> pExtractors, String pIndexID) {
		for (DocIndexExtractorImpl extractor : pExtractors) {
			if (extractor.getId().equals(pIndexID)) {
				return extractor;
			}
		}
		return null;
	}

	private List<List<DocumentIndexInfo>> getPageCombinationForGroup(List<DocIndexExtractorImpl> pExtractorsNotLocked, boolean introduceCalculatedValues, int maxGroupIteration, RPage page, String pParentID, DocumentBean pBean, List<OBElementToCombine> pLockedIndexes) {
		// When the group has locked indexes, minSize and maxSize are both set to the largest
		// locked value count. Every product then has exactly as many units as the most-repeated
		// locked index; for example, 3 locked lines give products of exactly 3 units. Without
		// locks, unit counts run from 2 to the group's maximum iteration.
		int minSize = 2;
		int maxSize = maxGroupIteration;
		if (!pLockedIndexes.isEmpty()) {
			maxSize = pLockedIndexes.stream().mapToInt(a -> a.getValues().size()).max()
					.orElse(maxGroupIteration);
			minSize = maxSize;
		}

		List<AOBElementToCombine> tmpElementsToCombine = getIndexesFromExtractors(pExtractorsNotLocked, page, pParentID, pBean.getBuyer(), pBean.getThirdPart()).stream()
				.map(doc -> new OBElementToCombine(getExtractorFromList(pExtractorsNotLocked, doc.getId()), extractIndexInfo.toIndexInfos(doc)))
				.collect(Collectors.toList());
		tmpElementsToCombine = Stream.concat(tmpElementsToCombine.stream(), pLockedIndexes.stream()).collect(Collectors.toList());

		List<List<DocumentIndexInfo>> listTemp = combinationFinder.getCombination(tmpElementsToCombine, introduceCalculatedValues, true);

		List<List<DocumentIndexInfo>> listCalcul = listTemp;
		// The check estimates the product size as size^maxSize. For example, 20 combinations with
		// maxSize 4 gives 160000, above the default 75000, so combinations holding any deduced
		// value are dropped before the product is built.
		if (Math.pow(listTemp.size(), maxSize) > this.limitToRemoveDeduced) {
			listCalcul = listTemp.stream()
					.filter(l -> l.stream().noneMatch(DocumentIndexInfo::isDeduced))
					.collect(Collectors.toList());
		}
		List<List<DocumentIndexInfo>> finalCartesianProduct = new LinkedList<>();

		// Add the cartesian product of all others indexes when it stays under the size limit
		if (Math.pow(listCalcul.size(), maxSize) < this.maxSizeOfCartesianWithoutAloneIndex && maxSize > 1) {
			finalCartesianProduct = flattenGroupProduct(ListOperationUtils.getCartesianProductOfList(listCalcul, minSize, maxSize, this::isCartesianProductCombinationValid));
		}

		// Add simple group without alone index when single result
		if (pLockedIndexes.isEmpty() || minSize == 1) {
			finalCartesianProduct.addAll(listTemp);
		}

		// Every result must still contain every locked value, whichever branch produced it.
		finalCartesianProduct = filterIndexCombinationToContainAllLockedValues(pLockedIndexes, finalCartesianProduct);

		return finalCartesianProduct;
	}

	/**
	 * check if combination found contain every locked value
	 *
	 * @param pLockedIndexes locked values every combination must contain
	 * @param finalCartesianProduct list to filter
	 * @return list of combination contain every locked values
	 */
	private List<List<DocumentIndexInfo>> filterIndexCombinationToContainAllLockedValues(List<OBElementToCombine> pLockedIndexes, List<List<DocumentIndexInfo>> finalCartesianProduct) {
		if (pLockedIndexes.isEmpty()) {
			return finalCartesianProduct;
		}

		return finalCartesianProduct.stream()
				.filter(lli -> pLockedIndexes.stream()
						.allMatch(lockedE -> lockedE.getValues().stream()
								.allMatch(lockedInfo -> lli.stream()
										.anyMatch(lockedInfo::isSameIndex)
								)
						)
				).collect(Collectors.toList());
	}

	/**
	 * Check if a simple group cartesian product have the same index is duplicated in the combination
	 * A index can't be represented 2 times
	 * @param pCombination Cartesian product of simple group
	 * @return true if the combination of index is valid for the group
	 */
	private boolean isCartesianProductCombinationValid(List<List<DocumentIndexInfo>> pCombination) {
		List<DocumentIndexInfo> flatCombination = pCombination.stream().flatMap(Collection::stream).collect(Collectors.toList());

		// The check compares by reference, not with equals. A combination is valid only when no
		// DocumentIndexInfo object appears twice across its units. The check is quadratic in the
		// flattened size.
		return flatCombination.stream().allMatch(indexInfo -> flatCombination.stream().filter(indexInfo1 -> indexInfo == indexInfo1).count() == 1);
	}

	private boolean isFirstOrLastPage(int maxNumPage, RPage page) {
		return page.numPage == 1 || page.numPage == maxNumPage;
	}

	/**
	 * return best result
	 *
	 * @param resultList list of indexInfo (dictionary)
	 * @param pExtractors    extractor with restriction value
	 * @return best indexInfo
	 */
	private List<DocumentIndexInfo> getBestResultList(List<List<DocumentIndexInfo>> resultList, List<DocIndexExtractor> pExtractors) {
		List<DocumentIndexInfo> bestResult = new ArrayList<>();
		double score = Double.NEGATIVE_INFINITY;
		for (List<DocumentIndexInfo> tmpResult : resultList) {
			double tmpScore = getResultScore(tmpResult, pExtractors);
			// The comparison is strict, so on a tie the earliest combination is kept. Because the
			// start score is negative infinity, any non-empty resultList yields a result.
			if (tmpScore > score) {
				bestResult = tmpResult;
				score = tmpScore;
			}
		}
		return bestResult;
	}

	/**
	 * calculate score for an indexesInfo list (result) compare to extractors
	 *
	 * @param resultList to evaluate
	 * @param pExtractors    to compare
	 * @return the result score
	 */
	private double getResultScore(List<DocumentIndexInfo> resultList, List<DocIndexExtractor> pExtractors) {
		// The score is a sum of penalties and rewards. A missing alone index costs 100000, and a
		// group with no filled member costs 90000, so missing fields outweigh any text-length
		// reward. A repeated text loses 7 per character. A deduced value costs 5000 minus its
		// length. A new found text gains 8 per character; for example, a 10-character value adds
		// 80.
		double negativePoint = 0.0;
		for (DocIndexExtractor extractor : pExtractors) {
			if (extractor instanceof DocIndexExtractorImpl && !haveValue(resultList, extractor)) {
				negativePoint -= 100000.0;
			} else if (extractor instanceof DocIndexExtractorSimpleGroup) {
				boolean find = false;
				for (DocIndexExtractor extractorGroup : ((DocIndexExtractorSimpleGroup) extractor).getDocIndexExtractors()) {
					if (haveValue(resultList, extractorGroup)) {
						find = true;
						break;
					}
				}
				if (!find) {
					negativePoint -= 90000.0;
				}
			}
		}

		List<String> valueAlreadySeen = new ArrayList<>();
		for (DocumentIndexInfo i : resultList) {
			String text = i.getValue().getText();
			double valLenght = (text != null) ? text.length() : 0;
			// Only texts that are non-empty and already seen are penalised as repeats; empty
			// values never count as duplicates.
			if (valLenght > 0 && valueAlreadySeen.contains(text)) {
				negativePoint += (valLenght * -7);
				if (i.isDeduced()) {
					negativePoint += -5000;
				}
			} else {
				if (valLenght > 0 && !valueAlreadySeen.contains(text)) {
					valueAlreadySeen.add(text);
				}
				if (i.isDeduced()) {
					negativePoint += -5000 + valLenght;
				} else {
					negativePoint += (valLenght * 8);
				}
			}
			negativePoint += getMarkerPoint(i);
		}

		return negativePoint;
	}

	/**
	 * index marker point negatif
	 *
	 * @param i index info whose value and marker positions are compared
	 * @return negative score, closer to zero when value and marker are aligned and near
	 */
	private double getMarkerPoint(DocumentIndexInfo i) {
		if (i.getValue().getRectangle() != null && !i.getValue().getRectangle().isNullRectangle() && i.getMarker() != null
				&& i.getMarker().getRectangle() != null && !i.getMarker().getRectangle().isNullRectangle()) {
			Point centerValue = i.getValue().getRectangle().getCenter();
			Point centerMarker = i.getMarker().getRectangle().getCenter();
			List<Rectangle> rects = new ArrayList<>();
			rects.add(i.getValue().getRectangle());
			rects.add(i.getMarker().getRectangle());
			if (RectangleUtils.isInCol(rects)) {
				// Value and marker are aligned in a column, so the penalty is the horizontal
				// centre gap times 0.0001. A gap of 200 costs 0.02, which stays well above the
				// fixed -4 and -5 below, so aligned fields always score better.
				double calculValue = centerValue.getX() > centerMarker.getX() ? centerValue.getX() - centerMarker.getX()
						: centerMarker.getX() - centerValue.getX();
				return calculValue * -0.0001;
			} else if (RectangleUtils.isInLine(rects)) {
				double calculValue = centerValue.getY() > centerMarker.getY() ? centerValue.getY() - centerMarker.getY()
						: centerMarker.getY() - centerValue.getY();
				return calculValue * -0.0001;
			} else {
				// Neither aligned in a column nor in a line: a fixed penalty, smaller than the -5
				// for a missing rectangle or marker.
				return -4.0;
			}
		} else
			return -5.0;
	}

	/**
	 * add default values define by rules and captured by engine
	 *
	 * @param template rules of document
	 */
	public void addDefaultValues(FlatDocumentIndexes flatDocumentIndexes, Template template, Buyer pBuyer, ThirdPart pThirdPart) {

		if (template == null || template.getActiveExtractors() == null)
			return;

		List<DocumentIndexInfo> flattenIndexInfos = flatDocumentIndexes.getFlattenInfos();
		List<DocumentIndexInfo> indexInfosFilter = flatDocumentIndexes.getIndexInfosFilter();
		for (DocIndexExtractor extractor : template.getActiveExtractors()) {
			if (extractor instanceof DocIndexExtractorImpl) {
				DocIndexExtractorImpl ext = (DocIndexExtractorImpl) extractor;
				applyDefaultValueIfNeeded(flatDocumentIndexes.getIndexInfosByID(ext.getId(), false), ext, flattenIndexInfos, template);
			} else if (extractor instanceof DocIndexExtractorSimpleGroup) {
				DocIndexExtractorSimpleGroup ext = (DocIndexExtractorSimpleGroup) extractor;
				if (ext.getDocIndexExtractorImplsActivated() != null) {
					for (DocIndexExtractorImpl extS : ext.getDocIndexExtractorImplsActivated()) {
						applyDefaultValueIfNeeded(flatDocumentIndexes.getIndexInfosByID(extS.getId(), false), extS, flattenIndexInfos, template);
					}
				}
			} else if (extractor instanceof DocIndexArticleLine) {
				addDefaultValuesToArticleLines(flatDocumentIndexes, indexInfosFilter, (DocIndexArticleLine) extractor, template);
			}
		}
	}

	/**
	 * set default values to all article lines
	 *
	 * @param pFlatDocumentIndexes contains article line to edit
	 * @param indexInfosFilter         other indexInfos provide to calcul default value
	 * @param ext                  Extractor of article line
	 */
	private void addDefaultValuesToArticleLines(FlatDocumentIndexes pFlatDocumentIndexes, List<DocumentIndexInfo> indexInfosFilter, DocIndexArticleLine ext, Template pTemplate) {
		if (ext.getDocIndexExtractorImplsActivated() == null) {
			return;
		}

		List<ArticleLineInfo> articleLineInfos = pFlatDocumentIndexes.getArticleLines(ext.getId());

		// get every index extractor of article line
		for (DocIndexExtractorImpl extS : ext.getDocIndexExtractorImplsActivated()) {
			articleLineInfos.forEach(line -> {
				// Each line sees the filtered document indexes plus its own indexes, so default
				// values can depend on values within the same line.
				List<DocumentIndexInfo> tmpList = new ArrayList<>(indexInfosFilter);
				tmpList.addAll(line.getDocumentIndexInfos());
				applyDefaultValueIfNeeded(line.getDocumentIndexInfosByID(extS.getId()), extS, tmpList, pTemplate);
			});
		}
	}

	/**
	 * set default value if no values on indexes for extractor
	 *
	 * @param pIndexes List of document index info to who we apply the default value if null
	 * @param ext              Extractor to define if we must add default value
	 * @param flattenIndexInfos List of document index information to calcul default value
	 */
	private void applyDefaultValueIfNeeded(List<DocumentIndexInfo> pIndexes, DocIndexExtractorImpl ext, List<DocumentIndexInfo> flattenIndexInfos, Template pTemplate) {
		// Nothing is done unless the extractor has a default rule or a value transcoder. Only
		// empty values are touched.
		if (pIndexes == null || (!ext.haveDefaultValueRule() && ext.getValueTranscoder() == null))
			return;

		for (DocumentIndexInfo info : pIndexes) {
			if (info.valueEmpty()) {
				String valueStr = ext.getDefaultValue(flattenIndexInfos);
				if (valueStr != null && !valueStr.isEmpty()) {
					info.setSource(IndexInfoSource.DEFAULT_VALUE);
					info.setValue(new DetectionUnitSource(valueStr));
				}
				// Transcoding runs even when no default value was produced, so a transcoder alone
				// can still fill an empty index; valueStr may be null here.
				info.getValue().setText(transcodValueService.applyTranscoding(valueStr, ext, pTemplate.getParentID()));
			}
		}
	}

	/**
	 * Constraints if an index extractor it mandatory in a combinations
	 *
	 * @param resultList list of combination
	 * @param extractor      Extractor Need to search in the list of indexInfo
	 * @return true if a combination contain a filled index with the same id of the extractor
	 */
	private boolean haveValue(List<DocumentIndexInfo> resultList, DocIndexExtractor extractor) {
		DocumentIndexInfo infoFound = findValueFromExtractor(resultList, extractor);
		return infoFound != null && !infoFound.valueEmpty();
	}

	/**
	 * @param resultList List of indexInfo
	 * @param extractor      Extractor to find in resultList
	 * @return first index information with the extractor's id, or null if none
	 */
	private DocumentIndexInfo findValueFromExtractor(List<DocumentIndexInfo> resultList, DocIndexExtractor extractor) {
		for (DocumentIndexInfo idx : resultList) {
			if (idx.getId().equals(extractor.getId())) {
				return idx;
			}
		}
		return null;
	}

	/**
	 * Unflatten resultGroup based on the union
	 *
	 * @param resultGroup combinations of a group on a document
	 * @return list of combinations where group aren't on a line but flattening before the combinations generator
	 */
	private List<List<DocumentIndexInfo>> flattenGroupProduct(
			List<List<List<DocumentIndexInfo>>> resultGroup) {

		List<List<DocumentIndexInfo>> result = new ArrayList<>(resultGroup.size());

		for(List<List<DocumentIndexInfo>> firstStep : resultGroup){

			//We calculate size of second step
			int sizeOfSecondStep = 0;
			for(List<DocumentIndexInfo> info : firstStep){
				sizeOfSecondStep += info.size();
			}

			List<DocumentIndexInfo> newList = new ArrayList<>(sizeOfSecondStep);

			// idUnit numbers the units from 1 in product order. Each index is cloned first, so
			// stamping a unit number never changes the shared DocumentIndexInfo objects that other
			// products reuse.
			int idUnit = 1;
			for(List<DocumentIndexInfo> secondStep : firstStep){
				List<DocumentIndexInfo> duplicatedIndex = new ArrayList<>(secondStep.size());
				for(DocumentIndexInfo thirdStep : secondStep){
					DocumentIndexInfo newIndex = thirdStep.cloneIndex();
					//We differentiate duplicated index by unit to calculate default value
					newIndex.setIdUnit(idUnit);
					duplicatedIndex.add(newIndex);
				}
				newList.addAll(duplicatedIndex);
				idUnit++;
			}

			result.add(newList);
		}
		return result;

	}

	/**
	 * Resume previous indexes from previous pages into the list of new indexes in the pages
	 *
	 * @param extractors list of extractor to extract in pages
	 * @param rpages list of page to search
	 * @return list of indexes found in pages by extractors
	 */
	private List<DocIndexes> getIndexesFromExtractors(List<DocIndexExtractorImpl> extractors,
													  List<RPage> rpages, String pParentID, Buyer pBuyer, ThirdPart pThirdPart) {
		Map<RPage, List<DocIndexes>> nonSystemPagesIndexes = TemplateEngine.getIndexes(extractors, rpages, pParentID, pBuyer, pThirdPart);
		Map<String, DocIndexes> compilation = new HashMap<>();

		for (RPage rpage : rpages) {
			List<DocIndexes> indexes = nonSystemPagesIndexes.get(rpage);
			// Results are merged by index ID across pages in page order, so the first page's
			// DocIndexes object gathers the later pages' hits. The HashMap means the output order
			// is not defined.
			for (DocIndexes entry : indexes) {
				String key = entry.getId();
				if (compilation.containsKey(key)) {
					compilation.get(key).addIndexes(entry.getIndexes());
				} else {
					compilation.put(key, entry);
				}
			}
		}
		return new ArrayList<>(compilation.values());
	}

	/**
	 * Detect  from extractors the indexes found in this page
	 *
	 * @param extractors list of extractor to extract in page
	 * @param page rpage to search
	 * @return list of indexes found in page by extractors
	 */
	private List<DocIndexes> getIndexesFromExtractors(List<DocIndexExtractorImpl> extractors, RPage page, String pParentID, Buyer pBuyer, ThirdPart pThirdPart) {
		Map<RPage, List<DocIndexes>> nonSystemPagesIndexes = TemplateEngine.getIndexes(extractors, page, pParentID, pBuyer, pThirdPart);
		// Returns the list for this one page only; the caller streams it directly.
		return nonSystemPagesIndexes.get(page);
	}

	/**
	 * find and list every article line in a document based on extractors in a template.
	 *
	 * @param pDocument to interpret
	 * @param pTemplate template selected for this document
	 * @return List of articleLine
	 */
	public List<ArticleLineInfo> getArticleLines(RDocument pDocument, Template pTemplate, Buyer pBuyer, ThirdPart pThirdPart) {
		if (pDocument == null || pTemplate == null) {
			return new ArrayList<>();
		}

		List<DocIndexArticleLine> docIndexArticleLines = pTemplate.getExtractorByClass(DocIndexArticleLine.class)
				.stream()
				.filter(o -> o.IsActivated() && o.IsCaptured())
				.collect(Collectors.toList());

		List<ArticleLineInfo> finalList = new ArrayList<>();
		for (DocIndexArticleLine docIndexArticleLine : docIndexArticleLines) {
			finalList.addAll(articleLineFinder.handlingDocIndexArticleLines(pDocument, docIndexArticleLine, pTemplate.getParentID(), pBuyer, pThirdPart));
		}
		return finalList;
	}
}
