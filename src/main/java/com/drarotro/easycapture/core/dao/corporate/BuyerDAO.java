package com.drarotro.easycapture.core.dao.corporate;

import com.drarotro.easycapture.core.dao.CrudDAO;
import com.drarotro.easycapture.core.model.part.Buyer;

public interface BuyerDAO extends CrudDAO<Buyer> {

	/** @return the buyers whose third parts are shared with the other sharable buyers */
	Iterable<Buyer> getShareableBuyers();
}
