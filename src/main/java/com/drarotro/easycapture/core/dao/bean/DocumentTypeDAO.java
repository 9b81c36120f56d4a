/*
 * Data access for document types, with only the CrudDAO operations.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.core.dao.CrudDAO;
import com.drarotro.easycapture.core.template.DocumentType;

public interface DocumentTypeDAO extends CrudDAO<DocumentType> {
}
