/*
 * Stores ThirdPartType records in THIRD_PART_TYPE_COLLECTION using only the operations inherited
 * from AMongoDAO, with the database Guice injects under "mongo.db".
 */
package com.drarotro.easycapture.core.dao.corporate.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartTypeDAO;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class ThirdPartTypeDAOMongo extends AMongoDAO<ThirdPartType> implements ThirdPartTypeDAO {

	public static final String COLLECTION = "THIRD_PART_TYPE_COLLECTION";

	@Inject
	public ThirdPartTypeDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, ThirdPartType.class);
	}
}
