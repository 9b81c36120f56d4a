package com.drarotro.easycapture.core.business.flatDetections;

import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.common.utils.ListOperationUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The indexes captured on a document: values (one per unit for an index repeated in a group) and
 * article lines, each line holding its own values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlatDocumentIndexes {

	private List<AIndexInfo> indexInfos = new ArrayList<>();

	public FlatDocumentIndexes() {
	}

	public FlatDocumentIndexes(List<AIndexInfo> infos) {
		setIndexInfos(infos);
	}

	/** The document's own list (changes go to the document). */
	public List<AIndexInfo> getIndexInfos() {
		return indexInfos;
	}

	public void setIndexInfos(List<AIndexInfo> indexInfos) {
		this.indexInfos = indexInfos == null ? new ArrayList<>() : new ArrayList<>(indexInfos);
	}

	public void addAllInfos(List<? extends IndexInfo> infos) {
		infos.forEach(i -> indexInfos.add((AIndexInfo) i));
	}

	/** Replaces the index of the same id and unit, or adds it. */
	public void updateIndexInfo(IndexInfo info) {
		IndexInfo.replaceOrAdd(indexInfos, (AIndexInfo) info);
	}

	/** The values of the document, without the article lines. */
	@JsonIgnore
	public List<DocumentIndexInfo> getIndexInfosFilter() {
		return ListOperationUtils.filterAndCastList(indexInfos, DocumentIndexInfo.class);
	}

	/** Every value: those of the document, then those of the article lines. */
	@JsonIgnore
	public List<DocumentIndexInfo> getFlattenInfos() {
		List<DocumentIndexInfo> all = getIndexInfosFilter();
		getArticleLines().forEach(l -> all.addAll(l.getDocumentIndexInfos()));
		return all;
	}

	@JsonIgnore
	public List<ArticleLineInfo> getArticleLines() {
		return ListOperationUtils.filterAndCastList(indexInfos, ArticleLineInfo.class);
	}

	/** The lines of the given article table. */
	public List<ArticleLineInfo> getArticleLines(String articleLineId) {
		return getArticleLines().stream().filter(l -> Objects.equals(articleLineId, l.getId())).collect(Collectors.toList());
	}

	/** The first value of the index on the document, or null. */
	public DocumentIndexInfo getIndexInfoByID(String id) {
		return getIndexInfosFilter().stream().filter(i -> Objects.equals(id, i.getId())).findFirst().orElse(null);
	}

	/** The value or article line of the given id and unit, or null. */
	public IndexInfo getIndexInfoByID(String id, int idUnit) {
		return indexInfos.stream().filter(i -> Objects.equals(id, i.getId()) && i.getIdUnit() == idUnit).findFirst().orElse(null);
	}

	/** Every value (each unit) of the index on the document, and in the article lines too when asked. */
	public List<DocumentIndexInfo> getIndexInfosByID(String id, boolean withArticleLines) {
		return (withArticleLines ? getFlattenInfos() : getIndexInfosFilter()).stream().filter(i -> Objects.equals(id, i.getId()))
				.collect(Collectors.toList());
	}

	/** Puts every value in the form of its type (see DocIndexType#format). */
	public void formatIndexes() {
		indexInfos.forEach(AIndexInfo::formatIndexInfo);
	}

	public void trimValues() {
		indexInfos.forEach(AIndexInfo::trimValues);
	}

	/** Keeps the text of every value as the capture's proposition for it. */
	public void fillTextPropositionByCapture() {
		getFlattenInfos().forEach(DocumentIndexInfo::fillTextPropositionByCapture);
	}
}
