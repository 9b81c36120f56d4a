package com.drarotro.easycapture.core.model.output.dms.type;

import java.util.ArrayList;
import java.util.List;

import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataBind;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A document type as the DMS describes it, with its metadata fields (not yet bound to capture fields). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSType {

	private String idType;
	private String nameType;
	private List<DMSMetadataBind> metadatas = new ArrayList<>();

	public DMSType() {
	}

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}

	public String getNameType() {
		return nameType;
	}

	public void setNameType(String nameType) {
		this.nameType = nameType;
	}

	public List<DMSMetadataBind> getMetadatas() {
		return metadatas;
	}

	public void setMetadatas(List<DMSMetadataBind> metadatas) {
		this.metadatas = metadatas;
	}
}
