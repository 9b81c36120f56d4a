/*
 * Stores templates derived from a parent template in ASSOCIATED_TEMPLATE_COLLECTION. They are
 * found by parentID alone, or by parentID together with an owner id.
 */
package com.drarotro.easycapture.core.dao.template.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.template.AssociatedTemplateDAO;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class AssociatedTemplateDAOMongoImpl extends AMongoDAO<Template> implements AssociatedTemplateDAO {

	public static final String COLLECTION = "ASSOCIATED_TEMPLATE_COLLECTION";

	@Inject
	public AssociatedTemplateDAOMongoImpl(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, Template.class);
	}

	@Override
	public Template getByOwnerAndParentID(String ownerID, String parentID) {
		// Matching ownerIDs against one id also hits records whose ownerIDs array contains it.
		// When several records match, one of them is returned, and when none match the result is
		// null.
		return collection.findOne("{ownerIDs: #, parentID: #}", ownerID, parentID).as(Template.class);
	}

	@Override
	public Iterable<Template> getByParentID(String parentID) {
		return list(collection.find("{parentID: #}", parentID));
	}
}
