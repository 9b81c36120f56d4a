/*
 * Queries account entries in MongoDB by buyer, by document and by export status. An entry counts
 * as unexported unless its exported field is true, so entries that lack the field are included.
 * getLastFromDocumentBean uses uniqueValidationID to group the entries written by one validation.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class AccountEntryDAOMongo extends AMongoDAO<AccountEntry> implements AccountEntryDAO {

	public static final String COLLECTION = "ACCOUNT_ENTRY_COLLECTION";

	@Inject
	public AccountEntryDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, AccountEntry.class);
	}

	@Override
	public Iterable<Ledger> getAllLedgerExist(String buyerId) {
		// The projection loads only the ledger. The null filter drops any entry whose ledger is
		// read back as null, and duplicates are kept.
		return list(collection.find("{buyerID: #, ledger: {$ne: null}}", buyerId).projection("{ledger: 1}")).stream()
				.map(AccountEntry::getLedger).filter(Objects::nonNull).collect(Collectors.toList());
	}

	@Override
	public Iterable<FinancialPeriod> getAllFinancialPeriodExist(String buyerId) {
		return list(collection.find("{buyerID: #, financialPeriod: {$ne: null}}", buyerId).projection("{financialPeriod: 1}")).stream()
				.map(AccountEntry::getFinancialPeriod).filter(Objects::nonNull).collect(Collectors.toList());
	}

	@Override
	public Iterable<AccountEntry> getLastFromDocumentBean(String documentBeanId) {
		// This works in two steps. The entry with the highest _id, the one stored last, gives the
		// validation id; then every entry of the document that has that id is returned, oldest
		// first.
		List<AccountEntry> last = list(collection.find("{documentBeanId: #}", documentBeanId).sort("{_id: -1}").limit(1));
		if (last.isEmpty()) {
			// When the document has no entries, the empty list is returned as it is.
			return last;
		}
		return list(collection.find("{documentBeanId: #, uniqueValidationID: #}", documentBeanId, last.get(0).getUniqueValidationID())
				.sort("{_id: 1}"));
	}

	@Override
	public void deleteCurrentAccountEntryByDocumentBean(String documentBeanId) {
		collection.remove("{documentBeanId: #, exported: {$ne: true}}", documentBeanId);
	}

	private static final String UNEXPORTED = "{buyerID: #, exported: {$ne: true}}";

	@Override
	public Iterable<AccountEntry> getUnexportedByBuyerID(String buyerId) {
		return list(collection.find(UNEXPORTED, buyerId).sort("{_id: 1}"));
	}

	@Override
	public long countUnexported(String buyerId) {
		return collection.count(UNEXPORTED, buyerId);
	}

	@Override
	public Map<String, Long> countUnexportedByBuyer() {
		Map<String, Long> counts = new TreeMap<>();
		// Distinct yields only the buyers that have unexported entries, so other buyers never get
		// a key. Each kept buyer costs one more count query, and the TreeMap orders the result by
		// id.
		for (String buyerId : collection.distinct("buyerID").query("{exported: {$ne: true}}").as(String.class)) {
			if (buyerId != null) {
				counts.put(buyerId, countUnexported(buyerId));
			}
		}
		return counts;
	}
}
