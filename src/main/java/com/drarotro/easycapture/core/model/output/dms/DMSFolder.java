package com.drarotro.easycapture.core.model.output.dms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** A DMS folder. Read as a folder, a JSON object without "@type" (e.g. a new folder sent by a client) is a folder. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type", defaultImpl = DMSFolder.class)
public class DMSFolder extends DMSItem {

	public DMSFolder() {
	}

	public DMSFolder(String idDMS) {
		super(idDMS, null);
	}
}
