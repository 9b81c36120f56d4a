/*
 * Keeps the single DMS configuration in MongoDB through the single-object helpers of AMongoDAO.
 * getAlone reads it, and saveAlone, given DMSConfig::getId, writes it in place of the stored one.
 */
package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class DMSConfigMongoImpl extends AMongoDAO<DMSConfig> implements DMSConfigDAO {

	public static final String COLLECTION = "DMS_CONFIG_COLLECTION";

	@Inject
	public DMSConfigMongoImpl(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, DMSConfig.class);
	}

	@Override
	public DMSConfig getDMSConfig() {
		return getAlone();
	}

	@Override
	public void save(DMSConfig config) {
		saveAlone(config, DMSConfig::getId);
	}
}
