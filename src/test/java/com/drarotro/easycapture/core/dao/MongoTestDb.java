/*
 * Opens a database under a random unique name on the shared local MongoDB server, so each test
 * starts empty. Closing it drops that database and closes its connection factory.
 */
package com.drarotro.easycapture.core.dao;

import java.net.InetSocketAddress;
import java.util.UUID;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.common.db.MongoConnectionFactory;

import testsupport.TestApp;

/** A fresh database of the in-process MongoDB stand-in, as the DAOs get it from Guice. */
public final class MongoTestDb implements AutoCloseable {

	private final MongoConnectionFactory factory;
	public final AppMongoDatabase db;

	public MongoTestDb() {
		InetSocketAddress address = TestApp.mongo();
		factory = new MongoConnectionFactory("mongodb://", address.getHostString(), address.getPort());
		db = new AppMongoDatabase(factory, "dao_" + UUID.randomUUID().toString().replace("-", ""));
	}

	@Override
	public void close() {
		// The drop goes through the factory's client, so it has to run before the factory is
		// closed.
		factory.getClient().getDatabase(db.getDatabaseName()).drop();
		factory.close();
	}
}
