/*
 * Stores Log records in LOG_COLLECTION using only the operations inherited from AMongoDAO, with
 * the database Guice injects under "mongo.db".
 */
package com.drarotro.easycapture.core.dao.logs.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.logs.LogDAO;
import com.drarotro.easycapture.core.model.logs.Log;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class LogDAOMongoImpl extends AMongoDAO<Log> implements LogDAO {

	public static final String COLLECTION = "LOG_COLLECTION";

	@Inject
	public LogDAOMongoImpl(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, Log.class);
	}
}
