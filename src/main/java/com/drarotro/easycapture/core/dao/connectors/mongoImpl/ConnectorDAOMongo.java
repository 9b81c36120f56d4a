/*
 * Stores AConnector records in CONNECTOR_COLLECTION through the operations inherited from
 * AMongoDAO, with the database Guice injects under "mongo.db". It adds no queries beyond those.
 */
package com.drarotro.easycapture.core.dao.connectors.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.connectors.ConnectorDAO;
import com.drarotro.easycapture.core.model.connectors.AConnector;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class ConnectorDAOMongo extends AMongoDAO<AConnector> implements ConnectorDAO {

	public static final String COLLECTION = "CONNECTOR_COLLECTION";

	@Inject
	public ConnectorDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, AConnector.class);
	}
}
