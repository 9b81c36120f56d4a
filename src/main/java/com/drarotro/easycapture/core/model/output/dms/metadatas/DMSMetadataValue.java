/*
 * Holds one hand-entered value, keyed by the same DMS metadata field id that a DMSMetadataBind
 * carries in idDMSMetadata; it is a plain Jackson bean with no checks.
 */
package com.drarotro.easycapture.core.model.output.dms.metadatas;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A value given by hand for one DMS metadata field. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSMetadataValue {

	private String idDMSMetadata;
	private String value;

	public DMSMetadataValue() {
	}

	public String getIdDMSMetadata() {
		return idDMSMetadata;
	}

	public void setIdDMSMetadata(String idDMSMetadata) {
		this.idDMSMetadata = idDMSMetadata;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
