package com.drarotro.easycapture.core.model.output;

/**
 * The kinds of output of a validated document; the names are the values of the "tools.output" setting.
 */
public enum OutputType {
	DMS, FOLDER, SCRIPT
}
