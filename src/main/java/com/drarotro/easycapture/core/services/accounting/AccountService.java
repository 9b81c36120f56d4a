package com.drarotro.easycapture.core.services.accounting;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;

import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.google.inject.Inject;

/**
 * The chart of accounts of each buyer: general accounts, and personal (third-party) accounts attached to a collective
 * general account. A third part is linked to its personal account by its corporate number.
 */
public class AccountService {

	private final AccountDAO accountDao;
	private final ThirdPartService thirdPartService;

	@Inject
	public AccountService(AccountDAO accountDao, ThirdPartService thirdPartService) {
		this.accountDao = accountDao;
		this.thirdPartService = thirdPartService;
	}

	static boolean isPersonal(Account account) {
		return account.getGenericAccountNumber() != null && !account.getGenericAccountNumber().isEmpty();
	}

	/** Deletes the account; the third part of a personal account goes to STANDBY. */
	public void deleteAccount(String accountId) {
		Account account = accountDao.getByID(accountId);
		if (account == null) {
			throw new IllegalArgumentException("Unknown account " + accountId);
		}
		accountDao.delete(accountId);
		if (isPersonal(account)) {
			ThirdPart thirdPart = thirdPartService.getThirdPartByBuyerIdAndCorporateAccountNumber(account.getBuyerID(), account.getAccountNumber());
			if (thirdPart != null) {
				thirdPart.setStatus(AThirdPart.STATUS_CORPORATE.STANDBY);
				thirdPartService.saveThirdPart(thirdPart);
			}
		}
	}

	/** Adds to the chart, as general accounts, the collective accounts personal accounts refer to and it lacks. */
	public void refreshCollectiveAccount(String buyerId) {
		for (Account collective : getCollectiveAccounts(buyerId)) {
			if (collective.getId() == null) {
				accountDao.save(collective);
			}
		}
	}

	/** The collective accounts of the buyer's personal accounts, by number (one not in the chart has no id). */
	public List<Account> getCollectiveAccounts(String buyerId) {
		List<Account> collectives = new ArrayList<>();
		for (String number : accountDao.getCollectiveAccountNumbers(buyerId)) {
			Account account = accountDao.getAccountByAccountNumber(number, buyerId, true);
			if (account == null) {
				account = new Account();
				account.setBuyerID(buyerId);
				account.setAccountNumber(number);
				account.setLabel(number);
			}
			collectives.add(account);
		}
		collectives.sort((a, b) -> a.getAccountNumber().compareTo(b.getAccountNumber()));
		return collectives;
	}

	/**
	 * Saves the accounts: an account with an id, or a new number, is stored; one whose number the buyer already has
	 * (in the same kind) replaces it only when changeAccountIfExist. The third part of each personal account is made
	 * ACTIVE, and created (named after the account) when it is missing and createNewSupliers.
	 *
	 * @return null when saved, else why nothing was saved
	 */
	public String editAccounts(List<Account> accounts, boolean createNewSupliers, OBUser user, boolean changeAccountIfExist) {
		for (Account account : accounts) {
			if (account.getBuyerID() == null || account.getAccountNumber() == null || account.getAccountNumber().isBlank()) {
				return "Account without buyer or number";
			}
			if (!user.canAccessBuyer(account.getBuyerID())) {
				return "OBUser can not access this buyer : " + account.getBuyerID();
			}
		}
		for (Account account : accounts) {
			String buyerId = account.getBuyerID();
			boolean personal = isPersonal(account);
			if (account.getId() == null) {
				Account existing = personal ? accountDao.getPersonalAccountByAccountNumber(account.getAccountNumber(), buyerId, true)
						: accountDao.getAccountByAccountNumber(account.getAccountNumber(), buyerId, true);
				if (existing != null && !changeAccountIfExist) {
					continue;
				}
				account.setId(existing == null ? null : existing.getId());
			}
			accountDao.save(account);
			if (personal) {
				ThirdPart thirdPart = thirdPartService.getThirdPartByBuyerIdAndCorporateAccountNumber(buyerId, account.getAccountNumber());
				if (thirdPart == null && createNewSupliers) {
					thirdPart = new ThirdPart();
					thirdPart.setName(account.getLabel());
					thirdPart.setBuyerID(buyerId);
					thirdPart.setCorporateNumber(account.getAccountNumber());
				}
				if (thirdPart != null && thirdPart.getStatus() != AThirdPart.STATUS_CORPORATE.ACTIVE) {
					thirdPart.setStatus(AThirdPart.STATUS_CORPORATE.ACTIVE);
					thirdPartService.saveThirdPart(thirdPart);
				}
			}
		}
		return null;
	}

	/**
	 * A page (from 0; nbMax 0: all) of the buyer's accounts whose number or label starts with (START_WITH) or
	 * contains (CONTAINS) the text, case ignored, by number. Text and type "_" (or empty) mean any.
	 */
	public Iterable<Account> getAccountsByAutocomplete(String buyerId, String text, int nbMax, int page, Autocomplete.SearchMode searchMode,
			String type) {
		String pattern = given(text) == null ? null : (searchMode == Autocomplete.SearchMode.CONTAINS ? "" : "^") + Pattern.quote(text);
		return accountDao.searchAccounts(buyerId, pattern, given(type), nbMax, page);
	}

	private static String given(String value) {
		return value == null || value.isEmpty() || "_".equals(value) ? null : value;
	}

	/** The ids of the additional informations accounts hold values for. */
	public Set<String> getAccountAdditionalInformationID() {
		return accountDao.getAdditionalInformationIDs();
	}

	/**
	 * The entry template learnt from the entries the user validated: each entry's part (created when the entry has
	 * none, and then given to the entry) takes the account of its first general line and of its first VAT line.
	 *
	 * @param entries each validated entry with its copy as sent, before empty lines were dropped
	 */
	public TemplateAccountEntry changeTemplateAccountEntries(TemplateAccountEntry template, List<OBPairValue<AccountEntry, AccountEntry>> entries,
			String buyerId, FlatDocumentIndexes indexes, String documentType) {
		TemplateAccountEntry result = template == null ? new TemplateAccountEntry() : template;
		if (result.getId() == null) {
			result.setId(ObjectId.get().toHexString());
		}
		if (result.getDocumentType() == null) {
			result.setDocumentType(documentType);
		}
		for (OBPairValue<AccountEntry, AccountEntry> pair : entries) {
			TemplateAEPart part = result.getTemplateAEPartsByID(pair.getKey().getTemplateAEPartID());
			if (part == null) {
				part = new TemplateAEPart();
				part.setId(pair.getKey().getTemplateAEPartID() == null ? ObjectId.get().toHexString() : pair.getKey().getTemplateAEPartID());
				result.getTemplateAEParts().add(part);
				pair.getKey().setTemplateAEPartID(part.getId());
			}
			String general = firstAccount(pair.getValue(), AccountEntryLine.LINE_TYPE.GENERAL);
			String vat = firstAccount(pair.getValue(), AccountEntryLine.LINE_TYPE.VAT);
			if (general != null) {
				part.setAccountNumber(general);
			}
			if (vat != null) {
				part.setVatAccountNumber(vat);
			}
		}
		return result;
	}

	private static String firstAccount(AccountEntry entry, AccountEntryLine.LINE_TYPE type) {
		return entry.getLines().stream().filter(l -> l.getType() == type && l.getAccountNumber() != null && !l.getAccountNumber().isBlank())
				.map(AccountEntryLine::getAccountNumber).findFirst().orElse(null);
	}
}
