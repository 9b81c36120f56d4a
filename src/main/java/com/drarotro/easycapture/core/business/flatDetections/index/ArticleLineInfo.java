package com.drarotro.easycapture.core.business.flatDetections.index;

import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.business.document.builder.sorter.ArticleDirection;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.physical.RectangleUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * One line of an article table: its id is the table's, its unit the line number (from 1), and it
 * holds one index of each column. Positions "along the direction" are X for a Horizontal table and
 * Y otherwise; "across" is the other axis.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArticleLineInfo extends AIndexInfo {

	private List<IndexInfo> indexInfos = new ArrayList<>();

	public ArticleLineInfo() {
	}

	public ArticleLineInfo(String id, String name, int numPage) {
		super(id, name, numPage);
	}

	/** The line's own list (changes go to the line). */
	public List<IndexInfo> getIndexInfos() {
		return indexInfos;
	}

	public void setIndexInfos(List<IndexInfo> indexInfos) {
		this.indexInfos = indexInfos == null ? new ArrayList<>() : indexInfos;
	}

	public void addIndexInfo(IndexInfo info) {
		indexInfos.add(info);
	}

	/** Replaces the index of the same id (and unit), or adds it. */
	public void updateIndexInfo(IndexInfo info) {
		IndexInfo.replaceOrAdd(indexInfos, info);
	}

	@JsonIgnore
	public List<DocumentIndexInfo> getDocumentIndexInfos() {
		return ListOperationUtils.filterAndCastList(indexInfos, DocumentIndexInfo.class);
	}

	public List<DocumentIndexInfo> getDocumentIndexInfosByID(String id) {
		return getDocumentIndexInfos().stream().filter(i -> Objects.equals(id, i.getId())).collect(Collectors.toList());
	}

	/** The first value of the given index, or null. */
	public DocumentIndexInfo getIndexDocumentIndexInfoByID(String id) {
		return getDocumentIndexInfosByID(id).stream().findFirst().orElse(null);
	}

	@Override
	public void formatIndexInfo() {
		getDocumentIndexInfos().forEach(DocumentIndexInfo::formatIndexInfo);
	}

	@Override
	public void trimValues() {
		getDocumentIndexInfos().forEach(DocumentIndexInfo::trimValues);
	}

	/** Smallest start along the direction of the placed values; 0 when none is placed. */
	public double getFirstIndexByDirection(ArticleDirection direction) {
		return placed().stream().mapToDouble(r -> direction == ArticleDirection.Horizontal ? r.getX1() : r.getY1()).min().orElse(0);
	}

	/** Mean of the centres along the direction of the placed values; 0 when none is placed. */
	public double getAveragePosition(ArticleDirection direction) {
		return placed().stream().mapToDouble(r -> along(r, direction)).average().orElse(0);
	}

	/**
	 * How far the values stray from one line: the mean gap along the direction between the centres
	 * of values that follow each other across it (0 for a single value); -1 when the line has no
	 * value or a value with no position, as no gap can then be measured.
	 */
	public double getAverageGap(ArticleDirection direction) {
		List<DocumentIndexInfo> infos = getDocumentIndexInfos();
		List<Rectangle> rects = placed();
		if (infos.isEmpty() || rects.size() != infos.size()) {
			return -1;
		}
		rects.sort(Comparator.comparingDouble(r -> across(r, direction)));
		double sum = 0;
		for (int i = 1; i < rects.size(); i++) {
			sum += Math.abs(along(rects.get(i), direction) - along(rects.get(i - 1), direction));
		}
		return rects.size() == 1 ? 0 : sum / (rects.size() - 1);
	}

	/** Number of values aligned with their label. */
	@JsonIgnore
	public int getNbAlignedValueWithMarker() {
		return (int) getDocumentIndexInfos().stream().filter(i -> i.getMarker() != null && i.getMarker().getRectangle() != null
				&& rect(i) != null && RectangleUtils.isAlmostAligned(i.getMarker().getRectangle(), rect(i))).count();
	}

	/** The placed value nearest before the zone across the direction, or null. */
	public DocumentIndexInfo getBeforeIndexInfo(Rectangle zone, ArticleDirection direction) {
		double limit = across(zone, direction);
		return nearest(i -> across(rect(i), direction) < limit, Comparator.comparingDouble(i -> limit - across(rect(i), direction)));
	}

	/** The placed value nearest after the zone across the direction, or null. */
	public DocumentIndexInfo getAfterIndexInfo(Rectangle zone, ArticleDirection direction) {
		double limit = across(zone, direction);
		return nearest(i -> across(rect(i), direction) > limit, Comparator.comparingDouble(i -> across(rect(i), direction) - limit));
	}

	private DocumentIndexInfo nearest(Predicate<DocumentIndexInfo> side, Comparator<DocumentIndexInfo> distance) {
		return getDocumentIndexInfos().stream().filter(i -> rect(i) != null).filter(side).min(distance).orElse(null);
	}

	private List<Rectangle> placed() {
		return getDocumentIndexInfos().stream().map(ArticleLineInfo::rect).filter(Objects::nonNull).collect(Collectors.toList());
	}

	private static Rectangle rect(DocumentIndexInfo info) {
		return info.getValue() == null ? null : info.getValue().getRectangle();
	}

	private static double along(Rectangle r, ArticleDirection direction) {
		return direction == ArticleDirection.Horizontal ? (r.getX1() + r.getX2()) / 2 : (r.getY1() + r.getY2()) / 2;
	}

	private static double across(Rectangle r, ArticleDirection direction) {
		return direction == ArticleDirection.Horizontal ? (r.getY1() + r.getY2()) / 2 : (r.getX1() + r.getX2()) / 2;
	}
}
