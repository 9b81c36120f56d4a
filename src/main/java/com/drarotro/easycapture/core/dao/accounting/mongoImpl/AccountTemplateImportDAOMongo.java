/*
 * Stores account import templates in MongoDB. Choosing the template in use is left to the shared
 * useOnly of AMongoDAO, the same way as in the export template DAO.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAO;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class AccountTemplateImportDAOMongo extends AMongoDAO<AccountsTemplateImport> implements AccountTemplateImportDAO {

	public static final String COLLECTION = "ACCOUNT_TEMPLATE_IMPORT_COLLECTION";

	@Inject
	public AccountTemplateImportDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, AccountsTemplateImport.class);
	}

	@Override
	public boolean changeTemplateUsed(String id) {
		// The boolean from useOnly is returned unchanged, false for an unknown id.
		return useOnly(id);
	}
}
