package com.drarotro.easycapture.core.services.accounting;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;

/** The account entries validated on documents, waiting for export in their buyer's current bundle. */
public class AccountEntryService {

	private final AccountEntryDAO accountEntryDAO;
	private final AccountingConfigurationService configurationService;
	private final AnalyticalBreakDownService analyticalBreakDownService;

	@Inject
	public AccountEntryService(AccountEntryDAO accountEntryDAO, AccountingConfigurationService configurationService,
			AnalyticalBreakDownService analyticalBreakDownService) {
		this.accountEntryDAO = accountEntryDAO;
		this.configurationService = configurationService;
		this.analyticalBreakDownService = analyticalBreakDownService;
	}

	public long getNbUnexportedEntriesByBuyer(ObjectId buyerId) {
		return accountEntryDAO.countUnexported(buyerId.toHexString());
	}

	/** The number of entries waiting for export, by buyer id. */
	public Map<String, Long> getNbUnexportedEntriesSortByBuyer() {
		return accountEntryDAO.countUnexportedByBuyer();
	}

	/** The entries valid under the buyer's accounting configuration and analytical breakdown. */
	public List<AccountEntry> filterValidAccountEntry(List<AccountEntry> entries, Buyer buyer) {
		GeneralAccountingConfiguration conf = configurationService.getConfig(buyer);
		AAnalyticalBreakdown breakdown = buyer == null ? null : analyticalBreakDownService.getAnalyticalBreakDownByBuyer(buyer.getId());
		return entries.stream().filter(e -> e.isValid(conf, breakdown)).collect(Collectors.toList());
	}

	/** Stores the entry as validated: its checksum is taken and it waits for export. */
	public void saveAccountsEntries(OBUser user, AccountEntry entry) {
		entry.setChecksum(entry.computeChecksum());
		accountEntryDAO.save(entry);
	}
}
