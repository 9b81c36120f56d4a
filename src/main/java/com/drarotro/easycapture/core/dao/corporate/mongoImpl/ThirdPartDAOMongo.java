/*
 * Queries third parts in THIRD_PART_COLLECTION on top of AMongoDAO's CRUD operations. The finders
 * filter on buyerID, on type with the shared flag, or on corporate number, and the paged listing
 * builds its filter step by step. The two setters update every matching record in one call.
 */
package com.drarotro.easycapture.core.dao.corporate.mongoImpl;

import java.util.List;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class ThirdPartDAOMongo extends AMongoDAO<ThirdPart> implements ThirdPartDAO {

	public static final String COLLECTION = "THIRD_PART_COLLECTION";

	@Inject
	public ThirdPartDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, ThirdPart.class);
	}

	@Override
	public Iterable<ThirdPart> getByBuyerID(String buyerID) {
		return list(collection.find("{buyerID: #}", buyerID));
	}

	@Override
	public Iterable<ThirdPart> getSharedByType(String thirdPartTypeID) {
		return list(collection.find("{thirdPartTypeID: #, shared: true}", thirdPartTypeID));
	}

	@Override
	public Iterable<ThirdPart> getPageByBuyerID(String buyerID, String thirdPartTypeID, String namePattern, int limit, int page) {
		Query query = new Query().and("buyerID: #", buyerID);
		// Each optional filter is added only when given, so a null type and a null pattern list
		// all of the buyer's third parts.
		if (thirdPartTypeID != null) {
			query.and("thirdPartTypeID: #", thirdPartTypeID);
		}
		if (namePattern != null) {
			// The pattern goes in unquoted as a regular expression: "^ac" finds "ACME" and
			// "Acorn", and "." matches any character.
			query.and("name: {$regex: #, $options: 'i'}", namePattern);
		}
		return list(page(query.find(collection), "{name: 1}", limit, page));
	}

	@Override
	public ThirdPart getByBuyerIDAndCorporateNumber(String buyerID, String corporateNumber) {
		return collection.findOne("{buyerID: #, corporateNumber: #}", buyerID, corporateNumber).as(ThirdPart.class);
	}

	@Override
	public void setStatusByBuyerID(String buyerID, AThirdPart.STATUS_CORPORATE status) {
		// multi() updates every third part of the buyer, not just the first. The status is stored
		// by its enum name, and a null status stores null.
		collection.update("{buyerID: #}", buyerID).multi().with("{$set: {status: #}}", status == null ? null : status.name());
	}

	@Override
	public void setApplyDiscountRateByBuyerIDs(List<String> buyerIDs, boolean applyDiscountRate) {
		collection.update("{buyerID: {$in: #}}", buyerIDs).multi().with("{$set: {applyDiscountRate: #}}", applyDiscountRate);
	}
}
