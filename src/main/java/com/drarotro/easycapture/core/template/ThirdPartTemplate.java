/*
 * Holds the generic template of a third-party type as a Mongo document mapped by Jackson and
 * Jongo: its identifying indexes and the names of its keyword zones. Unknown stored fields are
 * ignored, and the list setters replace null with an empty list.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * Generic template of a third-party type: the values that identify a third party (VAT number,
 * IBAN...), and the names of the keyword zones used to recognise one (none: no keyword recognition).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThirdPartTemplate {

	/**
	 * Stored in Mongo as an ObjectId and handled here as its hex string.
	 */
	@MongoId
	@MongoObjectId
	private String id;
	private String thirdPartTypeID;
	private List<DocIndexExtractor> extractors = new ArrayList<>();
	private List<String> keywords = new ArrayList<>();

	/**
	 * Only the DocIndexExtractorImpl entries, in list order, in a new list; JsonIgnore keeps this
	 * derived view out of the stored document.
	 */
	@JsonIgnore
	public List<DocIndexExtractorImpl> getExtractorsImpl() {
		return extractors.stream().filter(DocIndexExtractorImpl.class::isInstance).map(DocIndexExtractorImpl.class::cast).collect(Collectors.toList());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getThirdPartTypeID() {
		return thirdPartTypeID;
	}

	public void setThirdPartTypeID(String thirdPartTypeID) {
		this.thirdPartTypeID = thirdPartTypeID;
	}

	public List<DocIndexExtractor> getExtractors() {
		return extractors;
	}

	public void setExtractors(List<DocIndexExtractor> extractors) {
		// Null becomes an empty list, so callers can iterate or add without a null check.
		this.extractors = extractors == null ? new ArrayList<>() : extractors;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords == null ? new ArrayList<>() : keywords;
	}
}
