/*
 * Data access for ledger types, with just the CrudDAO read, save and delete operations.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.core.dao.CrudDAO;
import com.drarotro.easycapture.core.model.accounting.LedgerType;

public interface LedgerTypeDAO extends CrudDAO<LedgerType> {
}
