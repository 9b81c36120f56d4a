/*
 * Keeps ledger types in their own MongoDB collection. Every CrudDAO operation comes from
 * AMongoDAO, and this class only names the collection and the class.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.accounting.LedgerTypeDAO;
import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class LedgerTypeDAOMongo extends AMongoDAO<LedgerType> implements LedgerTypeDAO {

	public static final String COLLECTION = "LEDGER_TYPE_COLLECTION";

	@Inject
	public LedgerTypeDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, LedgerType.class);
	}
}
