/*
 * Bean stored in MongoDB through Jongo's Jackson mapping, linking a document type to a third-party
 * type and a ledger type. ignoreUnknown lets stored documents that carry extra fields still load.
 * The extractor list is never null, because the field starts empty and both the constructor and
 * the setter replace null with an empty list.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/** A type of document (invoice, credit note...): the third-party type it comes from and its default indexes. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentType {

	/**
	 * The id is the Mongo _id: a String here, but stored as an ObjectId.
	 */
	@MongoId
	@MongoObjectId
	private String id;
	private String name;
	/**
	 * ThirdPartTemplateService.getFromBuyer reads this id to find the type's third-party template.
	 */
	private String thirdPartTypeID;
	private String ledgerTypeID;
	/** Indexes given to a new generic template of the type. */
	private List<DocIndexExtractor> extractors = new ArrayList<>();

	/**
	 * Jackson needs this no-argument constructor to build the object when reading it from the
	 * database.
	 */
	public DocumentType() {
	}

	public DocumentType(String id, String name, String thirdPartTypeID, String ledgerTypeID, List<DocIndexExtractor> extractors) {
		this.id = id;
		this.name = name;
		this.thirdPartTypeID = thirdPartTypeID;
		this.ledgerTypeID = ledgerTypeID;
		// Goes through the setter so that a null list becomes empty here too.
		setExtractors(extractors);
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

	public String getThirdPartTypeID() {
		return thirdPartTypeID;
	}

	public void setThirdPartTypeID(String thirdPartTypeID) {
		this.thirdPartTypeID = thirdPartTypeID;
	}

	public String getLedgerTypeID() {
		return ledgerTypeID;
	}

	public void setLedgerTypeID(String ledgerTypeID) {
		this.ledgerTypeID = ledgerTypeID;
	}

	public List<DocIndexExtractor> getExtractors() {
		return extractors;
	}

	public void setExtractors(List<DocIndexExtractor> extractors) {
		// A non-null list is kept by reference, so later changes the caller makes to it show here.
		this.extractors = extractors == null ? new ArrayList<>() : extractors;
	}
}
