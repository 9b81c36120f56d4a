/*
 * Kept in DMSConfig's list of binds, where addDmsType replaces any bind with the same idType. Its
 * fields mirror a DMSType, plus docType.
 */
package com.drarotro.easycapture.core.model.output.dms.type;

import java.util.ArrayList;
import java.util.List;

import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataBind;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Binds a DMS type to a capture document type (docType), metadata field by metadata field. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSTypeBind {

	private String idType;
	private String nameType;
	/**
	 * DMSConfig.getDmsTypeByType compares this with equals and returns the first match in the
	 * list, so when two binds share a docType the earlier one wins.
	 */
	private String docType;
	private List<DMSMetadataBind> metadatas = new ArrayList<>();

	public DMSTypeBind() {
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

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	/** Never null. */
	public List<DMSMetadataBind> getMetadatas() {
		if (metadatas == null) {
			metadatas = new ArrayList<>();
		}
		return metadatas;
	}

	public void setMetadatas(List<DMSMetadataBind> metadatas) {
		this.metadatas = metadatas;
	}
}
