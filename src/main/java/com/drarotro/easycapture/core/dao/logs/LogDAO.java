/*
 * CRUD access to Log records, adding no queries of its own.
 */
package com.drarotro.easycapture.core.dao.logs;

import com.drarotro.easycapture.core.dao.CrudDAO;
import com.drarotro.easycapture.core.model.logs.Log;

public interface LogDAO extends CrudDAO<Log> {
}
