/*
 * Keeps generic templates in one Mongo collection through the shared DAO base, and looks one up by
 * document type.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class TemplateDaoMongo extends AMongoDAO<Template> implements TemplateDao {

	public static final String COLLECTION = "TEMPLATE_COLLECTION";

	@Inject
	public TemplateDaoMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, Template.class);
	}

	@Override
	public Template getByDocumentType(String documentType) {
		// Jongo puts documentType in place of the #; null comes back when no template matches.
		return collection.findOne("{documentType: #}", documentType).as(Template.class);
	}
}
