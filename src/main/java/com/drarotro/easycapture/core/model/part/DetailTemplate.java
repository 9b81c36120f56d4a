package com.drarotro.easycapture.core.model.part;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A buyer's own template: the id of the associated template, the id of the template it derives from (parentID) and
 * its document type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetailTemplate {

	private String id;
	private String parentID;
	private String documentType;

	public DetailTemplate() {
	}

	public DetailTemplate(String id, String parentID, String documentType) {
		this.id = id;
		this.parentID = parentID;
		this.documentType = documentType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}
}
