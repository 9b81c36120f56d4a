/*
 * Stores TypeIndexModel objects in TYPE_INDEX_MODEL_COLLECTION, with no query of its own beyond
 * what AMongoDAO provides.
 */
package com.drarotro.easycapture.core.dao.template.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.template.TypeIndexModelDAO;
import com.drarotro.easycapture.core.template.TypeIndexModel;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class TypeIndexModelDAOMongoImpl extends AMongoDAO<TypeIndexModel> implements TypeIndexModelDAO {

	public static final String COLLECTION = "TYPE_INDEX_MODEL_COLLECTION";

	/**
	 * Guice supplies the database bound under the name "mongo.db", the same one the other Mongo
	 * DAOs take.
	 */
	@Inject
	public TypeIndexModelDAOMongoImpl(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, TypeIndexModel.class);
	}
}
