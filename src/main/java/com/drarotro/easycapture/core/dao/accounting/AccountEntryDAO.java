package com.drarotro.easycapture.core.dao.accounting;

import java.util.Map;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.CrudDAO;

public interface AccountEntryDAO extends CrudDAO<AccountEntry> {

	/** @return the ledgers of the buyer's entries (one per entry, duplicates kept) */
	Iterable<Ledger> getAllLedgerExist(String buyerId);

	/** @return the financial periods of the buyer's entries (one per entry, duplicates kept) */
	Iterable<FinancialPeriod> getAllFinancialPeriodExist(String buyerId);

	/** @return the entries of the document's last validation */
	Iterable<AccountEntry> getLastFromDocumentBean(String documentBeanId);

	/** Deletes the document's entries that are not exported yet. */
	void deleteCurrentAccountEntryByDocumentBean(String documentBeanId);

	/** @return the buyer's entries not exported yet, oldest first */
	Iterable<AccountEntry> getUnexportedByBuyerID(String buyerId);

	long countUnexported(String buyerId);

	/** @return the number of entries not exported yet, by buyer id (buyers with none left out) */
	Map<String, Long> countUnexportedByBuyer();
}
