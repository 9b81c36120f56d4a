/*
 * Passes ledger types through to LedgerTypeDAO, and logs each save and delete with the id and the
 * acting user's login once the DAO call has returned.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.dao.accounting.LedgerTypeDAO;
import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;

import play.Logger;

/** The kinds of accounting ledgers. */
public class LedgerTypeService {

	private static final Logger.ALogger logger = Logger.of(LedgerTypeService.class);

	private final LedgerTypeDAO ledgerTypeDAO;

	@Inject
	public LedgerTypeService(LedgerTypeDAO ledgerTypeDAO) {
		this.ledgerTypeDAO = ledgerTypeDAO;
	}

	public Iterable<LedgerType> getAll() {
		return ledgerTypeDAO.getAll();
	}

	/** Inserts or updates; a new type gets its id. */
	public void save(LedgerType ledgerType, OBUser user) {
		ledgerTypeDAO.save(ledgerType);
		// The log line comes after the save, so a new type shows the id it was given there.
		logger.info("Ledger type " + ledgerType.getId() + " saved by " + OBUser.loginOf(user));
	}

	public void delete(String id, OBUser user) {
		ledgerTypeDAO.delete(id);
		// The id is logged as passed, whether or not a stored type had it.
		logger.info("Ledger type " + id + " deleted by " + OBUser.loginOf(user));
	}
}
