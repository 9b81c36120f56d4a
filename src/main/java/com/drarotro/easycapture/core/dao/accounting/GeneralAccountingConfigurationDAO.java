/*
 * Data access for the general accounting configuration, with only the read, save and delete
 * operations of CrudDAO.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.dao.CrudDAO;

public interface GeneralAccountingConfigurationDAO extends CrudDAO<GeneralAccountingConfiguration> {
}
