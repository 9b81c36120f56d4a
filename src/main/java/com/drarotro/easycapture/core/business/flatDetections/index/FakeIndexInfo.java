package com.drarotro.easycapture.core.business.flatDetections.index;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A position with no index behind it, used as a bound when index values are ordered by position. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FakeIndexInfo extends DocumentIndexInfo {

	public FakeIndexInfo() {
	}

	public FakeIndexInfo(DetectionUnitSource value) {
		super(null, null, null, 0, IndexInfoSource.NONE, null, value);
	}
}
