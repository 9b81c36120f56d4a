/*
 * The plain transcoding line, one of the two concrete subtypes ATranscodValue declares for
 * Jackson; it adds no field or behaviour.
 */
package com.drarotro.easycapture.core.business.document.builder.transcoder;

/** A line of a transcoding table. */
public class TranscodValue extends ATranscodValue {

	public TranscodValue() {
	}

	public TranscodValue(CONTEXT_SOURCE context, String idSource, String idParentTemplate, String idExtractor, String value, String transcodValue) {
		super(context, idSource, idParentTemplate, idExtractor, value, transcodValue);
	}
}
