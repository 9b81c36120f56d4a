package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.business.document.builder.extractor.ElementExtractor;
import com.drarotro.easycapture.core.business.document.builder.extractor.MarkerExtractor;
import com.drarotro.easycapture.core.business.document.builder.rules.ARuleIndex;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.ARuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.RuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.position.ARuleIndexZone;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A simple index: its values are found on the page by a value extractor, placed by the labels a
 * marker extractor finds, checked and deduced by rules, completed by a default value and transcoded.
 */
public class DocIndexExtractorImpl extends SimpleDocIndexExtractor {

	/** Where the value may stand from its label. */
	public enum LIMIT_POSITION { RIGHT, BOTTOM, RIGHT_OR_BOTTOM, ALL }

	private ElementExtractor valueExtractor;
	private MarkerExtractor markerExtractor;
	private LIMIT_POSITION limitPosition = LIMIT_POSITION.RIGHT_OR_BOTTOM;
	private List<ARuleIndexExpression> ruleIndexExpressionList;
	private List<ARuleIndexZone> ruleIndexZoneList;
	/** Constant, or expression of other indexes ({id}), given to the index when nothing was found. */
	private String defaultValue;
	@JsonIgnore
	private Map<String, String> valueTranscoder;

	public DocumentIndexInfo buildIndexInfo(int numPage, IndexInfoSource source, DetectionUnitSource marker, DetectionUnitSource value) {
		return new DocumentIndexInfo(getId(), getDocIndexName(), getDocIndexType(), numPage, source, marker, value);
	}

	/** Whether a label at marker may announce a value at value, given {@link #getLimitPosition()}. */
	public boolean acceptsMarker(Rectangle marker, Rectangle value) {
		boolean sameLine = value.getY1() < marker.getY2() && marker.getY1() < value.getY2();
		boolean right = sameLine && value.getX1() >= marker.getX2() - 1;
		boolean bottom = value.getY1() >= marker.getY2() - 1 && value.getX1() < marker.getX2() && marker.getX1() < value.getX2();
		switch (limitPosition == null ? LIMIT_POSITION.ALL : limitPosition) {
			case RIGHT:
				return right;
			case BOTTOM:
				return bottom;
			case RIGHT_OR_BOTTOM:
				return right || bottom;
			default:
				return true;
		}
	}

	/** The expression rules of the index, then its zone rules when asked for. */
	public List<ARuleIndex> rules(boolean withZoneRules) {
		List<ARuleIndex> all = new ArrayList<>();
		if (ruleIndexExpressionList != null) {
			all.addAll(ruleIndexExpressionList);
		}
		if (withZoneRules && ruleIndexZoneList != null) {
			all.addAll(ruleIndexZoneList);
		}
		return all;
	}

	private List<RuleIndexExpression> calculations() {
		return rules(false).stream().filter(RuleIndexExpression.class::isInstance).map(RuleIndexExpression.class::cast)
				.filter(r -> !r.getUsedIndexIDToCalculate().isEmpty()).collect(Collectors.toList());
	}

	/** Whether a rule can compute the value from other indexes. */
	@JsonIgnore
	public boolean isDeductible() {
		return !calculations().isEmpty();
	}

	/** The value computed by the first rule that has every value it needs, or "" when none has. */
	public String deduce(List<DocumentIndexInfo> indexes) {
		for (RuleIndexExpression rule : calculations()) {
			Double v = rule.calculate(indexes);
			if (v != null) {
				return RuleIndexExpression.format(v);
			}
		}
		return "";
	}

	/** Whether a rule computes the value from the given ids while also reading an index outside the group. */
	public boolean canDeduceWithMoreThanGivenIds(List<String> idsInCombination, List<String> groupIds) {
		return calculations().stream().map(ARuleIndex::getUsedIndexIDToCalculate)
				.anyMatch(ids -> idsInCombination.containsAll(ids) && !groupIds.containsAll(ids));
	}

	/** Whether a deduced value must be computed again once the group is combined with indexes outside it. */
	public boolean shouldBeRecalculate(List<DocIndexExtractorImpl> groupExtractors) {
		List<String> groupIds = groupExtractors.stream().map(DocIndexExtractor::getId).collect(Collectors.toList());
		return calculations().stream().anyMatch(r -> !groupIds.containsAll(r.getUsedIndexIDToCalculate()));
	}

	/**
	 * Checks the rules kept by the filter on a line of values. No rule: true. No value for this
	 * index: acceptEmptyValue. A rule missing some of its indexes: acceptIncompleteRule.
	 */
	public boolean isRuleValid(List<DocumentIndexInfo> infos, boolean acceptEmptyValue, boolean acceptIncompleteRule, boolean ignoreZoneRules,
							   Predicate<ARuleIndex> ruleFilter) {
		List<ARuleIndex> toCheck = rules(!ignoreZoneRules).stream().filter(ruleFilter).collect(Collectors.toList());
		if (toCheck.isEmpty()) {
			return true;
		}
		List<String> ids = infos.stream().filter(i -> !i.valueEmpty()).map(DocumentIndexInfo::getId).collect(Collectors.toList());
		if (!ids.contains(getId())) {
			return acceptEmptyValue;
		}
		for (ARuleIndex rule : toCheck) {
			if (!rule.hasEnoughIndexToProcess(ids)) {
				if (!acceptIncompleteRule) {
					return false;
				}
			} else if (!rule.isRuleValid(infos)) {
				return false;
			}
		}
		return true;
	}

	public boolean haveDefaultValueRule() {
		return defaultValue != null && !defaultValue.isEmpty();
	}

	/**
	 * The default value: its {id} references replaced by the values of the other indexes, computed
	 * when the result is an arithmetic expression; null when there is none or a reference has no value.
	 */
	public String getDefaultValue(List<DocumentIndexInfo> otherIndexes) {
		if (!haveDefaultValueRule()) {
			return null;
		}
		List<String> refs = RuleIndexExpression.referencedIds(defaultValue);
		if (refs.isEmpty()) {
			return defaultValue;
		}
		Double computed = RuleIndexExpression.evaluate(defaultValue, id -> RuleIndexExpression.parseNumber(valueOf(otherIndexes, id)));
		if (computed != null) {
			return RuleIndexExpression.format(computed);
		}
		String text = defaultValue;
		for (String id : refs) {
			String v = valueOf(otherIndexes, id);
			if (v == null) {
				return null;
			}
			text = text.replace("{" + id + "}", v);
		}
		return text;
	}

	private static String valueOf(List<DocumentIndexInfo> indexes, String id) {
		return indexes.stream().filter(i -> id.equals(i.getId()) && !i.valueEmpty()).map(i -> i.getValue().getText()).findFirst().orElse(null);
	}

	/** Gives the rules the id of this index. */
	private void bindRules() {
		rules(true).forEach(r -> r.setIndexID(getId()));
	}

	@Override
	public void setId(String id) {
		super.setId(id);
		bindRules();
	}

	public ElementExtractor getValueExtractor() {
		return valueExtractor;
	}

	public void setValueExtractor(ElementExtractor valueExtractor) {
		this.valueExtractor = valueExtractor;
	}

	public MarkerExtractor getMarkerExtractor() {
		return markerExtractor;
	}

	public void setMarkerExtractor(MarkerExtractor markerExtractor) {
		this.markerExtractor = markerExtractor;
	}

	public LIMIT_POSITION getLimitPosition() {
		return limitPosition;
	}

	public void setLimitPosition(LIMIT_POSITION limitPosition) {
		this.limitPosition = limitPosition;
	}

	public List<ARuleIndexExpression> getRuleIndexExpressionList() {
		return ruleIndexExpressionList;
	}

	public void setRuleIndexExpressionList(List<ARuleIndexExpression> ruleIndexExpressionList) {
		this.ruleIndexExpressionList = ruleIndexExpressionList;
		bindRules();
	}

	public List<ARuleIndexZone> getRuleIndexZoneList() {
		return ruleIndexZoneList;
	}

	public void setRuleIndexZoneList(List<ARuleIndexZone> ruleIndexZoneList) {
		this.ruleIndexZoneList = ruleIndexZoneList;
		bindRules();
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/** Transcoding table (value found → value given) of the current document's context; null when there is none. */
	@JsonIgnore
	public Map<String, String> getValueTranscoder() {
		return valueTranscoder;
	}

	@JsonIgnore
	public void setValueTranscoder(Map<String, String> valueTranscoder) {
		this.valueTranscoder = valueTranscoder;
	}
}
