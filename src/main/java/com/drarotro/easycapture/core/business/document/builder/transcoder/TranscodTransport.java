/*
 * Carries only the found value and its replacement for one transcoding line, without the stored
 * line's id, context, source, template or extractor; unknown JSON properties are ignored when it
 * is read.
 */
package com.drarotro.easycapture.core.business.document.builder.transcoder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A line of a transcoding table as the client sends it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TranscodTransport {

	private String value;
	private String transcodValue;

	public TranscodTransport() {
	}

	public TranscodTransport(String value, String transcodValue) {
		this.value = value;
		this.transcodValue = transcodValue;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTranscodValue() {
		return transcodValue;
	}

	public void setTranscodValue(String transcodValue) {
		this.transcodValue = transcodValue;
	}
}
