package com.drarotro.easycapture.core.accounting.entries;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A third party's template of the entries generated for one document type, one part per generated entry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateAccountEntry {

	private String id;
	private String name;
	/** Id of the DocumentType the template is for. */
	private String documentType;
	private List<TemplateAEPart> templateAEParts = new ArrayList<>();

	/** The part of the given id, or null. */
	public TemplateAEPart getTemplateAEPartsByID(String templateAEPartID) {
		return templateAEParts.stream().filter(p -> Objects.equals(p.getId(), templateAEPartID)).findFirst().orElse(null);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public List<TemplateAEPart> getTemplateAEParts() {
		return templateAEParts;
	}

	public void setTemplateAEParts(List<TemplateAEPart> templateAEParts) {
		this.templateAEParts = templateAEParts == null ? new ArrayList<>() : templateAEParts;
	}
}
