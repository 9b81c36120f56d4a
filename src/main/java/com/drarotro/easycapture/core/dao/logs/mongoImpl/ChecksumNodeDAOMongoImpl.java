package com.drarotro.easycapture.core.dao.logs.mongoImpl;

import org.jongo.MongoCollection;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.logs.ChecksumNodeDAO;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class ChecksumNodeDAOMongoImpl implements ChecksumNodeDAO {

	public static final String COLLECTION = "CHECKSUM_NODE_COLLECTION";

	protected final MongoCollection collection;

	@Inject
	public ChecksumNodeDAOMongoImpl(@Named("mongo.db") AppMongoDatabase db) {
		this.collection = db.get(COLLECTION);
	}
}
