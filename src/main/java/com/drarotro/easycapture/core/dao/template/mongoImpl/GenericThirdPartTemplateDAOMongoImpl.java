/*
 * Reads third-part templates from the GENERIC_THIRD_PART_TEMPLATE_COLLECTION Mongo collection,
 * adding one lookup by third-part type to the access AMongoDAO gives.
 */
package com.drarotro.easycapture.core.dao.template.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.template.GenericThirdPartTemplateDAO;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class GenericThirdPartTemplateDAOMongoImpl extends AMongoDAO<ThirdPartTemplate> implements GenericThirdPartTemplateDAO {

	public static final String COLLECTION = "GENERIC_THIRD_PART_TEMPLATE_COLLECTION";

	@Inject
	public GenericThirdPartTemplateDAOMongoImpl(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, ThirdPartTemplate.class);
	}

	@Override
	public ThirdPartTemplate getByThirdPartType(String thirdPartTypeID) {
		// Jongo's findOne yields the first document whose thirdPartTypeID equals the argument, or
		// null when none does; if several templates share one type, only one comes back.
		return collection.findOne("{thirdPartTypeID: #}", thirdPartTypeID).as(ThirdPartTemplate.class);
	}
}
