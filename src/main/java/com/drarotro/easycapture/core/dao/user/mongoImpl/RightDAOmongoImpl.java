package com.drarotro.easycapture.core.dao.user.mongoImpl;

import org.jongo.MongoCollection;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.user.RightDAO;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class RightDAOmongoImpl implements RightDAO {

	public static final String COLLECTION = "RIGHT_COLLECTION";

	protected final MongoCollection collection;

	@Inject
	public RightDAOmongoImpl(@Named("mongo.db") AppMongoDatabase db) {
		this.collection = db.get(COLLECTION);
	}
}
