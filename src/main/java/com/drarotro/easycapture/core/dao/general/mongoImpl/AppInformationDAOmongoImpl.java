/*
 * Keeps the application information as a single record through AMongoDAO's getAlone and saveAlone.
 * Reading never returns null: when nothing is stored it builds a default, but that default is not
 * written until save is called with it.
 */
package com.drarotro.easycapture.core.dao.general.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class AppInformationDAOmongoImpl extends AMongoDAO<AppInformation> implements AppInformationDAO {

	public static final String COLLECTION = "APP_INFORMATION_COLLECTION";

	@Inject
	public AppInformationDAOmongoImpl(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, AppInformation.class);
	}

	@Override
	public AppInformation getAppInformation() {
		AppInformation info = getAlone();
		return info != null ? info : new AppInformation();
	}

	@Override
	public void save(AppInformation appInformation) {
		saveAlone(appInformation, AppInformation::getId);
	}
}
