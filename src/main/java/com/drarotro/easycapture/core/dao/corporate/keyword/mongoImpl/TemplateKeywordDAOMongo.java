/*
 * Stores TemplateKeyword records in TEMPLATE_KEYWORD_COLLECTION using only the operations
 * inherited from AMongoDAO. The database comes from Guice under the name "mongo.db", like the
 * other Mongo DAOs here.
 */
package com.drarotro.easycapture.core.dao.corporate.keyword.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.corporate.keyword.TemplateKeywordDAO;
import com.drarotro.easycapture.core.model.part.keyword.TemplateKeyword;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class TemplateKeywordDAOMongo extends AMongoDAO<TemplateKeyword> implements TemplateKeywordDAO {

	public static final String COLLECTION = "TEMPLATE_KEYWORD_COLLECTION";

	@Inject
	public TemplateKeywordDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, TemplateKeyword.class);
	}
}
