package com.drarotro.easycapture.core.services.accounting.bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.ExportType;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.export.AccountingExportService;
import com.drarotro.easycapture.core.services.accounting.export.ExportedBundle;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.google.inject.Inject;

/**
 * Bundles of entries. The current bundle of a buyer, financial period and ledger is not stored: it holds the entries
 * not exported yet. An export stores the bundle of the entries it writes and marks them exported: EXPORTED when the
 * server wrote the file, IN_PROGRESS when the client writes it (it then reports success or failure; a failure, like
 * the deletion of a bundle, gives the entries back to the current bundle).
 */
public class BundleService {

	private final AccountEntryBundleDAO bundleDAO;
	private final AccountEntryDAO accountEntryDAO;
	private final AccountingExportService accountingExportService;
	private final LogService logService;
	private final MessagesI18n messagesI18n;

	@Inject
	public BundleService(AccountEntryBundleDAO bundleDAO, AccountEntryDAO accountEntryDAO, AccountingExportService accountingExportService,
			LogService logService, MessagesI18n messagesI18n) {
		this.bundleDAO = bundleDAO;
		this.accountEntryDAO = accountEntryDAO;
		this.accountingExportService = accountingExportService;
		this.logService = logService;
		this.messagesI18n = messagesI18n;
	}

	private void log(String key, Log.ACTION action, String id, OBUser user) {
		logService.sendAddLog(new Log(messagesI18n.getMessage(key), action, Log.TOPIC.ACCOUNTS, id, user.getLogin()));
	}

	/**
	 * Deletes the entries (unknown ids are skipped). @return false when none was found
	 *
	 * @throws OBException when one of them is exported already (nothing is deleted then)
	 */
	public boolean deleteAccountEntries(List<String> entryIds, OBUser user, Log.ACTION action) throws OBException {
		List<AccountEntry> entries = new ArrayList<>();
		for (String id : entryIds) {
			AccountEntry entry = accountEntryDAO.getByID(id);
			if (entry != null && entry.isExported()) {
				throw new OBException("Account entry " + id + " is exported");
			}
			if (entry != null) {
				entries.add(entry);
			}
		}
		entries.forEach(e -> accountEntryDAO.delete(e.getId()));
		if (!entries.isEmpty()) {
			log("log.message.accounting.delete.entries", action, String.join(";", entryIds), user);
		}
		return !entries.isEmpty();
	}

	/** Deletes the stored bundle; its entries go back to the current bundle. */
	public boolean deleteBundle(AccountEntryBundle bundle, OBUser user) {
		if (bundle.getId() == null || bundleDAO.getByID(bundle.getId()) == null) {
			return false;
		}
		setExported(bundle, false);
		bundleDAO.delete(bundle.getId());
		log("log.message.accounting.delete.bundle", Log.ACTION.DELETE, bundle.getId(), user);
		return true;
	}

	/** The client wrote the bundle: it is EXPORTED. @return false for an unknown bundle */
	public boolean exportBundleSuccess(String bundleID, OBUser user) {
		AccountEntryBundle bundle = bundleDAO.getByID(bundleID);
		if (bundle == null) {
			return false;
		}
		bundle.setState(AccountEntryBundle.STATE.EXPORTED);
		bundle.setExportDate(new Date());
		setExported(bundle, true);
		bundleDAO.save(bundle);
		log("log.message.accounting.export.bundle", Log.ACTION.SEND, bundleID, user);
		return true;
	}

	/** The client could not write the bundle: it is FAILED, its entries go back to the current bundle. @return false for an unknown bundle */
	public boolean exportBundleFailed(String bundleID, OBUser user) {
		AccountEntryBundle bundle = bundleDAO.getByID(bundleID);
		if (bundle == null) {
			return false;
		}
		bundle.setState(AccountEntryBundle.STATE.FAILED);
		setExported(bundle, false);
		bundleDAO.save(bundle);
		log("log.message.accounting.export.bundle.failed", Log.ACTION.SEND, bundleID, user);
		return true;
	}

	/** Marks the entries of the bundle, and their stored copies, exported or not. */
	private void setExported(AccountEntryBundle bundle, boolean exported) {
		for (AccountEntry entry : bundle.getListAccountEntries()) {
			entry.setExported(exported);
			AccountEntry stored = accountEntryDAO.getByID(entry.getId());
			if (stored != null) {
				stored.setExported(exported);
				accountEntryDAO.save(stored);
			}
		}
	}

	/** The current bundles of the buyer: its entries not exported yet, one bundle per financial period and ledger (null: any). */
	public List<AccountEntryBundle> getCurrentBundles(String buyerID, FinancialPeriod period, Ledger ledger) {
		List<AccountEntryBundle> bundles = new ArrayList<>();
		for (AccountEntry entry : accountEntryDAO.getUnexportedByBuyerID(buyerID)) {
			if ((period != null && !period.isEqualsValues(entry.getFinancialPeriod())) || (ledger != null && !ledger.isEqualsValues(entry.getLedger()))) {
				continue;
			}
			AccountEntryBundle bundle = bundles.stream().filter(b -> same(b.getFinancialPeriod(), entry.getFinancialPeriod())
					&& (b.getLedger() == null ? entry.getLedger() == null : b.getLedger().isEqualsValues(entry.getLedger()))).findFirst().orElse(null);
			if (bundle == null) {
				bundle = new AccountEntryBundle();
				bundle.setBuyerID(buyerID);
				bundle.setFinancialPeriod(entry.getFinancialPeriod());
				bundle.setLedger(entry.getLedger());
				bundle.setState(AccountEntryBundle.STATE.CURRENT);
				bundles.add(bundle);
			}
			bundle.getListAccountEntries().add(entry);
		}
		return bundles;
	}

	private static boolean same(FinancialPeriod a, FinancialPeriod b) {
		return a == null ? b == null : a.isEqualsValues(b);
	}

	/**
	 * A page of the buyer's stored bundles, newest first. Limit and page are numbers ("_" or empty: 0, i.e. all and
	 * the first page); period, ledger null and state EMPTY (or null) mean any.
	 */
	public List<AccountEntryBundle> getBundles(String buyerID, String limit, String page, FinancialPeriod period, Ledger ledger,
			AccountEntryBundle.STATE state) {
		Iterable<AccountEntryBundle> found = bundleDAO.getBundles(buyerID, period, ledger, state == AccountEntryBundle.STATE.EMPTY ? null : state,
				number(limit), number(page));
		List<AccountEntryBundle> bundles = new ArrayList<>();
		found.forEach(bundles::add);
		return bundles;
	}

	private static int number(String text) {
		return text == null || text.isEmpty() || "_".equals(text) ? 0 : Integer.parseInt(text.trim());
	}

	/**
	 * Exports the entries of the bundle that are selected for export (as stored; entries exported since are left
	 * out), pieces numbered from nbStartPiece. The bundle then holds these entries only and is stored.
	 */
	public ExportedBundle export(AccountEntryBundle bundle, OBUser user, int nbStartPiece, String fileName, String extension)
			throws IOException, OBException {
		List<AccountEntry> entries = new ArrayList<>();
		for (AccountEntry entry : bundle.getListAccountEntries().stream().filter(AccountEntry::isExport).collect(Collectors.toList())) {
			AccountEntry stored = entry.getId() == null ? entry : accountEntryDAO.getByID(entry.getId());
			if (stored != null && !stored.isExported()) {
				entries.add(stored);
			}
		}
		bundle.setListAccountEntries(entries);
		if (entries.isEmpty()) {
			return new ExportedBundle(bundle, false);
		}
		ExportType type = accountingExportService.getExportType();
		ExportedBundle exported = accountingExportService.export(bundle, nbStartPiece, fileName, extension);
		if (exported.isExported()) {
			if (bundle.getBuyerID() == null) {
				bundle.setBuyerID(entries.get(0).getBuyerID());
			}
			bundle.setCreationDate(new Date());
			bundle.setState(type == ExportType.CLIENT_EXPORT ? AccountEntryBundle.STATE.IN_PROGRESS : AccountEntryBundle.STATE.EXPORTED);
			if (type != ExportType.CLIENT_EXPORT) {
				bundle.setExportDate(bundle.getCreationDate());
			}
			setExported(bundle, true);
			bundleDAO.save(bundle);
			log("log.message.accounting.export.bundle", Log.ACTION.SEND, bundle.getId(), user);
		}
		return exported;
	}
}
