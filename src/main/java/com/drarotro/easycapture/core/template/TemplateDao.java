package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.dao.CrudDAO;

/** Generic templates of a document type. */
public interface TemplateDao extends CrudDAO<Template> {

	/** @return the generic template of the document type, or null */
	Template getByDocumentType(String documentType);
}
