package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import org.bson.types.ObjectId;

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
		ObjectId oid = toObjectId(id);
		if (oid == null || collection.count("{_id: #}", oid) == 0) {
			return false;
		}
		collection.update("{used: true}").multi().with("{$set: {used: false}}");
		collection.update(oid).with("{$set: {used: true}}");
		return true;
	}
}
