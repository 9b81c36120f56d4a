package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.dao.CrudDAO;

public interface AnalyticalBreakdownDAO extends CrudDAO<AAnalyticalBreakdown> {

	/** @return the buyer's breakdown, or null */
	AAnalyticalBreakdown getByBuyerID(String buyerId);

	/** @return how many breakdowns of the buyer were deleted */
	long deleteByBuyerID(String buyerId);
}
