package com.drarotro.easycapture.core.business.document.builder.rules;

import com.drarotro.easycapture.core.business.document.builder.rules.expression.RuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.SearchConstraint;
import com.drarotro.easycapture.core.business.document.builder.rules.position.RuleIndexZonePosition;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * A rule carried by an index extractor ({@link #getIndexID()}), linking its value to other indexes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(RuleIndexExpression.class), @JsonSubTypes.Type(RuleIndexZonePosition.class)})
public abstract class ARuleIndex {

	private String indexID;
	private SearchConstraint searchConstraint = SearchConstraint.Strict;
	@JsonIgnore
	private FlatDocumentIndexes previousIndexes;

	/** Ids of the other indexes the rule reads. */
	@JsonIgnore
	public abstract List<String> getUsedIndexIDToCalculate();

	/** False only when every value the rule needs is there and the rule does not hold. */
	public abstract boolean isRuleValid(List<DocumentIndexInfo> combination);

	public boolean isIndexUsed(String pIndexId) {
		return pIndexId != null && (pIndexId.equals(indexID) || getUsedIndexIDToCalculate().contains(pIndexId));
	}

	public boolean hasEnoughIndexToProcess(List<String> availableIds) {
		return (indexID == null || availableIds.contains(indexID)) && availableIds.containsAll(getUsedIndexIDToCalculate());
	}

	/** Gives the rule the indexes already stored on the document (their locked values stand in for missing ones). */
	public void setPrivateInformations(DocumentBean bean) {
		this.previousIndexes = bean != null ? bean.getFlatDocumentIndexes() : null;
	}

	/** The info of the given index in the combination, else its locked value on the document, else null. */
	protected DocumentIndexInfo findInfo(List<DocumentIndexInfo> combination, String id) {
		for (DocumentIndexInfo info : combination) {
			if (id.equals(info.getId()) && !info.valueEmpty()) {
				return info;
			}
		}
		DocumentIndexInfo old = previousIndexes != null ? previousIndexes.getIndexInfoByID(id) : null;
		return old != null && old.getLockValue() && !old.valueEmpty() ? old : null;
	}

	public String getIndexID() {
		return indexID;
	}

	public void setIndexID(String indexID) {
		this.indexID = indexID;
	}

	public SearchConstraint getSearchConstraint() {
		return searchConstraint;
	}

	public void setSearchConstraint(SearchConstraint searchConstraint) {
		this.searchConstraint = searchConstraint;
	}
}
