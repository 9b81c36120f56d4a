package com.drarotro.easycapture.core.dao.template;

import com.drarotro.easycapture.core.dao.CrudDAO;
import com.drarotro.easycapture.core.template.Template;

/** Templates associated to a buyer or a third party. */
public interface AssociatedTemplateDAO extends CrudDAO<Template> {

	/** @return the template the owner (buyer or third party) uses for this parent template, or null */
	Template getByOwnerAndParentID(String ownerID, String parentID);

	/** @return the templates made from this parent template */
	Iterable<Template> getByParentID(String parentID);
}
