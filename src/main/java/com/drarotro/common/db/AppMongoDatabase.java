package com.drarotro.common.db;

import org.bson.Document;
import org.jongo.Jongo;
import org.jongo.MongoCollection;

import com.drarotro.common.MongoDBStatus;
import com.drarotro.common.SharedVariables;
import com.mongodb.client.MongoDatabase;

import play.Logger;

/** The application's database, through Jongo. */
public class AppMongoDatabase {
	private static final Logger.ALogger logger = Logger.of(AppMongoDatabase.class);

	private final MongoConnectionFactory factory;
	private final String databaseName;
	private final Jongo jongo;

	@SuppressWarnings("deprecation")
	public AppMongoDatabase(MongoConnectionFactory factory, String databaseName) {
		this.factory = factory;
		this.databaseName = databaseName;
		this.jongo = new Jongo(factory.getClient().getDB(databaseName));
	}

	public MongoCollection get(String collectionName) {
		return jongo.getCollection(collectionName);
	}

	public String getDatabaseName() {
		return databaseName;
	}

	/** The same database through the driver's own API (GridFS buckets, whole-database exports). */
	public MongoDatabase getMongoDatabase() {
		return factory.getClient().getDatabase(databaseName);
	}

	/** Pings the server and records the answer as the MongoDB status of SharedVariables. */
	public void checkDbConnection() {
		MongoDBStatus status;
		try {
			getMongoDatabase().runCommand(new Document("ping", 1));
			status = MongoDBStatus.CONNECTED;
		} catch (Exception e) {
			logger.error("MongoDB can't be reached: " + e.getMessage());
			status = MongoDBStatus.NOT_CONNECTED;
		}
		SharedVariables.getInstance().setMongodbStatus(status);
	}
}
