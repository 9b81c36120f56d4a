package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import java.util.ArrayList;
import java.util.List;

import org.jongo.Find;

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
		StringBuilder query = new StringBuilder("{buyerID: #");
		List<Object> params = new ArrayList<>(List.of(buyerId));
		if (period != null) {
			query.append(", 'financialPeriod.startDate': #, 'financialPeriod.endDate': #");
			params.add(period.getStartDate());
			params.add(period.getEndDate());
		}
		if (ledger != null) {
			query.append(", 'ledger.name': #, 'ledger.code': #, 'ledger.ledgerType': #");
			params.add(ledger.getName());
			params.add(ledger.getCode());
			params.add(ledger.getLedgerType());
		}
		if (state != null) {
			query.append(", state: #");
			params.add(state.name());
		}
		Find find = collection.find(query.append('}').toString(), params.toArray()).sort("{_id: -1}");
		if (limit > 0) {
			find.skip(limit * Math.max(page, 0)).limit(limit);
		}
		return list(find);
	}
}
