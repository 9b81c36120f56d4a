package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.dao.CrudDAO;

public interface AccountTemplateImportDAO extends CrudDAO<AccountsTemplateImport> {

	/** Makes this template the one in use, and no other. @return false when the id is unknown */
	boolean changeTemplateUsed(String id);
}
