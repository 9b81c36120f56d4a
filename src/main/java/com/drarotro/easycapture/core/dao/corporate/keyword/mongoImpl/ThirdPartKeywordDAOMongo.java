/*
 * Stores ThirdPartKeywords records in THIRD_PART_KEYWORD_COLLECTION using only the operations
 * inherited from AMongoDAO. The database comes from Guice under the name "mongo.db", like the
 * other Mongo DAOs here.
 */
package com.drarotro.easycapture.core.dao.corporate.keyword.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.corporate.keyword.ThirdPartKeywordDAO;
import com.drarotro.easycapture.core.model.part.keyword.ThirdPartKeywords;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class ThirdPartKeywordDAOMongo extends AMongoDAO<ThirdPartKeywords> implements ThirdPartKeywordDAO {

	public static final String COLLECTION = "THIRD_PART_KEYWORD_COLLECTION";

	@Inject
	public ThirdPartKeywordDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, ThirdPartKeywords.class);
	}
}
