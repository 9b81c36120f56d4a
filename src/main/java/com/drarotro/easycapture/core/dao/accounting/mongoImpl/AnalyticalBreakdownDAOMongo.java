/*
 * Keeps analytical breakdowns in MongoDB, looked up and removed by buyer id.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.accounting.AnalyticalBreakdownDAO;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class AnalyticalBreakdownDAOMongo extends AMongoDAO<AAnalyticalBreakdown> implements AnalyticalBreakdownDAO {

	public static final String COLLECTION = "ANALYTICAL_BREAKDOWN_COLLECTION";

	@Inject
	public AnalyticalBreakdownDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, AAnalyticalBreakdown.class);
	}

	@Override
	public AAnalyticalBreakdown getByBuyerID(String buyerId) {
		// findOne gives only the first match. When a buyer has several breakdowns, no sort decides
		// which one is returned.
		return collection.findOne("{buyerID: #}", buyerId).as(type);
	}

	@Override
	public long deleteByBuyerID(String buyerId) {
		// Removes every breakdown of the buyer. getN of the write result is the number removed, 0
		// when there were none.
		return collection.remove("{buyerID: #}", buyerId).getN();
	}
}
