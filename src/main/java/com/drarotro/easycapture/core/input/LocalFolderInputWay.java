/*
 * The inherited path is the folder itself; no field or behaviour is added.
 */
package com.drarotro.easycapture.core.input;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Documents dropped in a local folder. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalFolderInputWay extends InputWay {

	/**
	 * Lets Jackson rebuild it.
	 */
	public LocalFolderInputWay() {
	}

	public LocalFolderInputWay(String path) {
		super(path);
	}
}
