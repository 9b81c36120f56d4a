/*
 * CRUD access to ThirdPartType records, adding no queries of its own.
 */
package com.drarotro.easycapture.core.dao.corporate;

import com.drarotro.easycapture.core.dao.CrudDAO;
import com.drarotro.easycapture.core.model.part.ThirdPartType;

public interface ThirdPartTypeDAO extends CrudDAO<ThirdPartType> {
}
