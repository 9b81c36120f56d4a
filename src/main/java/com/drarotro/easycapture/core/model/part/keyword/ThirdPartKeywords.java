/*
 * Groups one buyer's third-part keywords in a single stored record whose id Jongo maps to a
 * MongoDB ObjectId. getKeywordsByThirdPartType returns the subset for one kind of third part
 * without changing the stored list.
 */
package com.drarotro.easycapture.core.model.part.keyword;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/** The third-part keywords of one buyer. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThirdPartKeywords {

	/**
	 * Kept as a string in Java, but the Jongo annotations write it as an ObjectId under MongoDB's
	 * _id.
	 */
	@MongoId
	@MongoObjectId
	private String id;
	private String buyerID;
	private List<ThirdPartKeyword> keywords = new ArrayList<>();

	public ThirdPartKeywords() {
	}

	public ThirdPartKeywords(String buyerID, List<ThirdPartKeyword> keywords) {
		this.buyerID = buyerID;
		this.keywords = keywords;
	}

	/** A new list of the keywords of third parts of this type. */
	public List<ThirdPartKeyword> getKeywordsByThirdPartType(String thirdPartTypeID) {
		// A null list or a null type id yields an empty list rather than null, so callers can
		// iterate directly.
		if (keywords == null || thirdPartTypeID == null) {
			return new ArrayList<>();
		}
		return keywords.stream().filter(k -> k != null && thirdPartTypeID.equals(k.getThirdPartTypeID())).collect(Collectors.toList());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBuyerID() {
		return buyerID;
	}

	public void setBuyerID(String buyerID) {
		this.buyerID = buyerID;
	}

	public List<ThirdPartKeyword> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<ThirdPartKeyword> keywords) {
		this.keywords = keywords;
	}
}
