/*
 * AppInformation.reInitStandardOutput adds one of these, running after video-coding, for each
 * listed type that lacks one, and getStandardOutputFromUsage selects them by usage.
 */
package com.drarotro.easycapture.core.model.output;

import com.drarotro.easycapture.core.model.general.AppInformation;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A configured output: which output runs, and at which stage of a document's life (its usage).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StandardOutput {

	/**
	 * A null type is dropped by reInitStandardOutput, since no listed type matches it.
	 */
	private OutputType outputType;
	private AppInformation.OUTPUT usage;

	public StandardOutput() {
	}

	public StandardOutput(OutputType outputType, AppInformation.OUTPUT usage) {
		this.outputType = outputType;
		this.usage = usage;
	}

	public OutputType getOutputType() {
		return outputType;
	}

	public void setOutputType(OutputType outputType) {
		this.outputType = outputType;
	}

	public AppInformation.OUTPUT getUsage() {
		return usage;
	}

	public void setUsage(AppInformation.OUTPUT usage) {
		this.usage = usage;
	}
}
