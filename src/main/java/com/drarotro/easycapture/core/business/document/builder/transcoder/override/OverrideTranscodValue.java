package com.drarotro.easycapture.core.business.document.builder.transcoder.override;

import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;

/** A line of a narrower table (buyer, third party) for a value the wider tables already transcode: it wins over them. */
public class OverrideTranscodValue extends ATranscodValue {

	public OverrideTranscodValue() {
	}

	public OverrideTranscodValue(CONTEXT_SOURCE context, String idSource, String idParentTemplate, String idExtractor, String value, String transcodValue) {
		super(context, idSource, idParentTemplate, idExtractor, value, transcodValue);
	}
}
