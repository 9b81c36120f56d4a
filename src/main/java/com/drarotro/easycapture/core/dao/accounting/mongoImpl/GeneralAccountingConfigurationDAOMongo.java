/*
 * Stores the general accounting configuration in MongoDB. The class adds no methods, so AMongoDAO
 * must supply every CrudDAO operation; only the collection name and the stored class are set here.
 */
package com.drarotro.easycapture.core.dao.accounting.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.accounting.GeneralAccountingConfigurationDAO;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class GeneralAccountingConfigurationDAOMongo extends AMongoDAO<GeneralAccountingConfiguration> implements GeneralAccountingConfigurationDAO {

	public static final String COLLECTION = "GENERAL_ACCOUNTING_CONFIGURATION_COLLECTION";

	@Inject
	public GeneralAccountingConfigurationDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, GeneralAccountingConfiguration.class);
	}
}
