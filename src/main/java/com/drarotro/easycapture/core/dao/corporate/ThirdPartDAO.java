package com.drarotro.easycapture.core.dao.corporate;

import java.util.List;

import com.drarotro.easycapture.core.dao.CrudDAO;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.part.ThirdPart;

public interface ThirdPartDAO extends CrudDAO<ThirdPart> {

	/** @return the third parts of the buyer */
	Iterable<ThirdPart> getByBuyerID(String buyerID);

	/** @return the shared third parts of the type */
	Iterable<ThirdPart> getSharedByType(String thirdPartTypeID);

	/**
	 * @return the third parts of the buyer, of the type when one is given, whose name matches the regular expression
	 * (case ignored) when one is given, by name, page by page (page from 0; limit 0: all)
	 */
	Iterable<ThirdPart> getPageByBuyerID(String buyerID, String thirdPartTypeID, String namePattern, int limit, int page);

	/** @return the buyer's third part with this corporate number, or null */
	ThirdPart getByBuyerIDAndCorporateNumber(String buyerID, String corporateNumber);

	/** Sets the status of every third part of the buyer. */
	void setStatusByBuyerID(String buyerID, AThirdPart.STATUS_CORPORATE status);

	/** Sets whether a discount rate is applied on every third part of these buyers. */
	void setApplyDiscountRateByBuyerIDs(List<String> buyerIDs, boolean applyDiscountRate);
}
