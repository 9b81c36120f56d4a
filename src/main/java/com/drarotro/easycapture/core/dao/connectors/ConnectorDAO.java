/*
 * CRUD access to AConnector records, adding no queries of its own.
 */
package com.drarotro.easycapture.core.dao.connectors;

import com.drarotro.easycapture.core.dao.CrudDAO;
import com.drarotro.easycapture.core.model.connectors.AConnector;

public interface ConnectorDAO extends CrudDAO<AConnector> {
}
