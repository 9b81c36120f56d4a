package com.drarotro.easycapture.core.dao.accounting;

import java.util.List;
import java.util.Set;

import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.dao.CrudDAO;

public interface AccountDAO extends CrudDAO<Account> {

	/**
	 * @param filter start of the account number or label, "_" (or empty) for none
	 * @param limit page size, 0 or less for all
	 * @param page page number from 0
	 */
	Iterable<Account> getAccountsByBuyerID(String buyerId, String filter, int limit, int page);

	void deleteAccountsByBuyerID(String buyerId);

	/**
	 * @param exactNumber true: the number itself; false: the first number (in order) that starts with it
	 * @return the buyer's personal account (one with a collective account), or null
	 */
	Account getPersonalAccountByAccountNumber(String accountNumber, String buyerId, boolean exactNumber);

	/** Same, for a general account (one without a collective account). */
	Account getAccountByAccountNumber(String accountNumber, String buyerId, boolean exactNumber);

	/**
	 * @param pattern regular expression the number or the label must match (case ignored), null for any
	 * @param type account type, null for any
	 * @return a page of the buyer's accounts, by number (limit 0 or less: all)
	 */
	Iterable<Account> searchAccounts(String buyerId, String pattern, String type, int limit, int page);

	/** @return the collective account numbers the buyer's personal accounts refer to */
	List<String> getCollectiveAccountNumbers(String buyerId);

	/** @return the ids of the additional informations the accounts hold values for */
	Set<String> getAdditionalInformationIDs();
}
