/*
 * Keeps accounts in MongoDB through Jongo, on top of AMongoDAO. An account is general when
 * genericAccountNumber is null, missing or empty, and personal otherwise. Lookups by number go
 * through byNumber and filtered listings through searchAccounts; both are limited to one buyer and
 * ordered by account number.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class AccountDAOMongo extends AMongoDAO<Account> implements AccountDAO {

	public static final String COLLECTION = "ACCOUNT_COLLECTION";
	/**
	 * $in with null also matches a missing field, so an account that has no collective number
	 * field at all counts as general.
	 */
	private static final String GENERAL = "genericAccountNumber: {$in: [null, '']}";
	private static final String PERSONAL = "genericAccountNumber: {$nin: [null, '']}";

	@Inject
	public AccountDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, Account.class);
	}

	@Override
	public Iterable<Account> getAccountsByBuyerID(String buyerId, String filter, int limit, int page) {
		// The filter is taken as a literal prefix. For "4.1" the regex becomes ^\Q4.1\E, so the
		// dot matches only a dot, and the number or the label must start with it, in any case.
		boolean all = filter == null || filter.isEmpty() || "_".equals(filter);
		return searchAccounts(buyerId, all ? null : startWith(filter), null, limit, page);
	}

	@Override
	public void deleteAccountsByBuyerID(String buyerId) {
		collection.remove("{buyerID: #}", buyerId);
	}

	@Override
	public Account getPersonalAccountByAccountNumber(String accountNumber, String buyerId, boolean exactNumber) {
		return byNumber(PERSONAL, accountNumber, buyerId, exactNumber);
	}

	@Override
	public Account getAccountByAccountNumber(String accountNumber, String buyerId, boolean exactNumber) {
		return byNumber(GENERAL, accountNumber, buyerId, exactNumber);
	}

	private Account byNumber(String kind, String accountNumber, String buyerId, boolean exactNumber) {
		// A prefix is bound as {$regex: ...}. Sorting by number and keeping one result gives the
		// smallest match, so prefix 401 finds 401 before 4010.
		Object number = exactNumber ? accountNumber : Map.of("$regex", startWith(accountNumber));
		List<Account> found = list(collection.find("{buyerID: #, accountNumber: #, " + kind + "}", buyerId, number)
				.sort("{accountNumber: 1}").limit(1));
		return found.isEmpty() ? null : found.get(0);
	}

	private static String startWith(String text) {
		return "^" + Pattern.quote(text);
	}

	@Override
	public Iterable<Account> searchAccounts(String buyerId, String pattern, String type, int limit, int page) {
		Query query = new Query().and("buyerID: #", buyerId);
		if (pattern != null) {
			// The same pattern is bound to both placeholders, and option i makes the match ignore
			// case.
			query.and("$or: [{accountNumber: {$regex: #, $options: 'i'}}, {label: {$regex: #, $options: 'i'}}]", pattern, pattern);
		}
		if (type != null) {
			query.and("type: #", type);
		}
		return list(page(query.find(collection), "{accountNumber: 1}", limit, page));
	}

	@Override
	public List<String> getCollectiveAccountNumbers(String buyerId) {
		// Each collective number comes back once, and only from personal accounts, so null and
		// empty values never appear.
		return collection.distinct("genericAccountNumber").query("{buyerID: #, " + PERSONAL + "}", buyerId).as(String.class);
	}

	@Override
	public Set<String> getAdditionalInformationIDs() {
		Set<String> ids = new TreeSet<>();
		// This covers the accounts of every buyer. The projection loads only the map, and the
		// TreeSet keeps each key once, in sorted order.
		list(collection.find("{additionalInformations: {$ne: null}}").projection("{additionalInformations: 1}"))
				.forEach(a -> ids.addAll(a.getAdditionalInformations().keySet()));
		return ids;
	}
}
