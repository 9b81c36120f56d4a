/*
 * Stores account entry bundles in MongoDB and pages through one buyer's bundles, narrowed by an
 * optional period, ledger and state.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class AccountEntryBundleDAOMongo extends AMongoDAO<AccountEntryBundle> implements AccountEntryBundleDAO {

	public static final String COLLECTION = "ACCOUNT_ENTRY_BUNDLE_COLLECTION";

	@Inject
	public AccountEntryBundleDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, AccountEntryBundle.class);
	}

	@Override
	public Iterable<AccountEntryBundle> getBundles(String buyerId, FinancialPeriod period, Ledger ledger, AccountEntryBundle.STATE state,
			int limit, int page) {
		Query query = new Query().and("buyerID: #", buyerId);
		if (period != null) {
			// A period matches only when both its start date and its end date equal the stored
			// ones.
			query.and("'financialPeriod.startDate': #, 'financialPeriod.endDate': #", period.getStartDate(), period.getEndDate());
		}
		if (ledger != null) {
			// A ledger is matched field by field on name, code and ledger type, not by id.
			query.and("'ledger.name': #, 'ledger.code': #, 'ledger.ledgerType': #", ledger.getName(), ledger.getCode(), ledger.getLedgerType());
		}
		if (state != null) {
			// States are stored and matched by enum name.
			query.and("state: #", state.name());
		}
		// ObjectIds begin with their creation time, so a descending _id puts the newest bundles
		// first.
		return list(page(query.find(collection), "{_id: -1}", limit, page));
	}
}
