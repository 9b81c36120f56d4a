/*
 * Stores accounting export templates in MongoDB. Marking one template as the one in use is
 * delegated to useOnly of AMongoDAO, like in the import template DAO.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAO;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class AccountingTemplateExportDAOMongo extends AMongoDAO<AccountingExportTemplate> implements AccountingTemplateExportDAO {

	public static final String COLLECTION = "ACCOUNTING_TEMPLATE_EXPORT_COLLECTION";

	@Inject
	public AccountingTemplateExportDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, AccountingExportTemplate.class);
	}

	@Override
	public boolean changeTemplateUsed(String id) {
		// useOnly's result is returned as it is; per the interface, false means the id is unknown.
		return useOnly(id);
	}
}
