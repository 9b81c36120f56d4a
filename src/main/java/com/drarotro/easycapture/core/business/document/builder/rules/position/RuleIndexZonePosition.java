/*
 * Decides whether a combination of candidate values puts one index on a given side of a reference
 * index, or overlapping it along a row or column. isRuleValid compares the rectangles of the two
 * values found in the combination.
 */
package com.drarotro.easycapture.core.business.document.builder.rules.position;

import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.model.physical.Rectangle;

import java.util.Collections;
import java.util.List;

/** The value of the index lies on a given side of the value of another index. */
public class RuleIndexZonePosition extends ARuleIndexZone {

	public enum POSITION { LEFT, RIGHT, ABOVE, BELOW, SAME_LINE, SAME_COLUMN }

	private String referenceIndexID;
	private POSITION position;

	public RuleIndexZonePosition() {
	}

	public RuleIndexZonePosition(String indexID, POSITION position, String referenceIndexID) {
		setIndexID(indexID);
		this.position = position;
		this.referenceIndexID = referenceIndexID;
	}

	@Override
	public List<String> getUsedIndexIDToCalculate() {
		// Empty when no reference is set, so an unconfigured rule depends on no other index.
		return referenceIndexID == null ? Collections.emptyList() : Collections.singletonList(referenceIndexID);
	}

	@Override
	public boolean isRuleValid(List<DocumentIndexInfo> combination) {
		// A rule missing any of its three settings never rejects a combination.
		if (getIndexID() == null || referenceIndexID == null || position == null) {
			return true;
		}
		Rectangle own = rectangle(findInfo(combination, getIndexID()));
		Rectangle ref = rectangle(findInfo(combination, referenceIndexID));
		// A value absent from the combination, or one without a real rectangle, cannot be placed,
		// so the rule passes.
		if (own == null || ref == null) {
			return true;
		}
		switch (position) {
			case LEFT:
				// Touching edges count: own x 10..50 against reference x 50..90 gives 50 <= 50,
				// which is true.
				return own.getX2() <= ref.getX1();
			case RIGHT:
				return own.getX1() >= ref.getX2();
			case ABOVE:
				return own.getY2() <= ref.getY1();
			case BELOW:
				return own.getY1() >= ref.getY2();
			case SAME_LINE:
				// Strict overlap of the Y ranges: 0..10 and 10..20 only touch, so they fail.
				return own.getY1() < ref.getY2() && ref.getY1() < own.getY2();
			// SAME_COLUMN is the only value left here; it needs the X ranges to overlap strictly.
			default:
				return own.getX1() < ref.getX2() && ref.getX1() < own.getX2();
		}
	}

	private static Rectangle rectangle(DocumentIndexInfo info) {
		if (info == null || info.getValue() == null || info.getValue().getRectangle() == null || info.getValue().getRectangle().isNullRectangle()) {
			return null;
		}
		return info.getValue().getRectangle();
	}

	public String getReferenceIndexID() {
		return referenceIndexID;
	}

	public void setReferenceIndexID(String referenceIndexID) {
		this.referenceIndexID = referenceIndexID;
	}

	public POSITION getPosition() {
		return position;
	}

	public void setPosition(POSITION position) {
		this.position = position;
	}
}
