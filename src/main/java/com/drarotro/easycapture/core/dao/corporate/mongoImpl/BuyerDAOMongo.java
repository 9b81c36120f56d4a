/*
 * Stores buyers in BUYER_COLLECTION through AMongoDAO and adds one query for the buyers that share
 * their third parts.
 */
package com.drarotro.easycapture.core.dao.corporate.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class BuyerDAOMongo extends AMongoDAO<Buyer> implements BuyerDAO {

	public static final String COLLECTION = "BUYER_COLLECTION";

	@Inject
	public BuyerDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, Buyer.class);
	}

	@Override
	public Iterable<Buyer> getShareableBuyers() {
		// Only records whose thirdPartSharable field is true match; a false or absent field leaves
		// the buyer out.
		return list(collection.find("{thirdPartSharable: true}"));
	}
}
