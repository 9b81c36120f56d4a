package com.drarotro.easycapture.core.dao.template.mongoImpl;

import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.template.TypeIndexModel;
import org.jongo.MongoCollection;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.template.TypeIndexModelDAO;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class TypeIndexModelDAOMongoImpl implements TypeIndexModelDAO {

	public static final String COLLECTION = "TYPE_INDEX_MODEL_COLLECTION";

	protected final MongoCollection collection;

	@Inject
	public TypeIndexModelDAOMongoImpl(@Named("mongo.db") AppMongoDatabase db) {
		this.collection = db.get(COLLECTION);
	}

	@Override
	public Iterable<TypeIndexModel> getAll() {
		return AMongoDAO.list(collection.find(), TypeIndexModel.class);
	}
}
