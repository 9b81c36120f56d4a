/*
 * CRUD access to TemplateKeyword records, with no further query methods of its own.
 */
package com.drarotro.easycapture.core.dao.corporate.keyword;

import com.drarotro.easycapture.core.dao.CrudDAO;
import com.drarotro.easycapture.core.model.part.keyword.TemplateKeyword;

public interface TemplateKeywordDAO extends CrudDAO<TemplateKeyword> {
}
