package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.dao.CrudDAO;

public interface AccountEntryBundleDAO extends CrudDAO<AccountEntryBundle> {

	/**
	 * @return a page (from 0; limit 0 or less: all) of the buyer's bundles of the period, ledger (both compared by
	 *         value) and state, newest first; a null period, ledger or state means any
	 */
	Iterable<AccountEntryBundle> getBundles(String buyerId, FinancialPeriod period, Ledger ledger, AccountEntryBundle.STATE state, int limit, int page);
}
