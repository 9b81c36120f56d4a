/*
 * Keeps one analytic breakdown per buyer through AnalyticalBreakdownDAO. Lookups return null for a
 * null buyer id without querying the DAO. Adding a plan part reads the buyer's breakdown, builds a
 * new BuyerAnalyticalBreakdown when none is stored, lets the breakdown merge the part, then passes
 * the whole breakdown to the DAO's save.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.BuyerAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;
import com.drarotro.easycapture.core.dao.accounting.AnalyticalBreakdownDAO;
import com.google.inject.Inject;

/** The analytic plans of each buyer. */
public class AnalyticalBreakDownService {

	private final AnalyticalBreakdownDAO analyticalBreakdownDAO;

	@Inject
	public AnalyticalBreakDownService(AnalyticalBreakdownDAO analyticalBreakdownDAO) {
		this.analyticalBreakdownDAO = analyticalBreakdownDAO;
	}

	/** The buyer's breakdown, or null. */
	public AAnalyticalBreakdown getAnalyticalBreakDownByBuyer(String buyerId) {
		// A null id short-circuits to null without a DAO call.
		return buyerId == null ? null : analyticalBreakdownDAO.getByBuyerID(buyerId);
	}

	/** @return how many breakdowns were deleted */
	public long deleteAnalyticalBreakDownForBuyer(String buyerId) {
		return analyticalBreakdownDAO.deleteByBuyerID(buyerId);
	}

	/** Creates or completes the plan of the given code in the buyer's breakdown (see AAnalyticalBreakdown#addPart). */
	public void addAnalyticalBreakdownPartToBuyer(String buyerId, String ventilationClass, String planName, String planCode,
			boolean mandatory, GroupSectionDetails groupSectionDetails, Section[] sections, AVentilateGrid grid) {
		AAnalyticalBreakdown breakdown = getAnalyticalBreakDownByBuyer(buyerId);
		// With no stored breakdown, the first part added for a buyer creates one, and the save
		// below stores it.
		if (breakdown == null) {
			breakdown = new BuyerAnalyticalBreakdown(buyerId);
		}
		breakdown.addPart(ventilationClass, planName, planCode, mandatory, groupSectionDetails, sections, grid);
		// The whole breakdown object is saved, not just the part, so its earlier parts go to the
		// DAO with it.
		analyticalBreakdownDAO.save(breakdown);
	}
}
