package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.dao.CrudDAO;

public interface AccountingTemplateExportDAO extends CrudDAO<AccountingExportTemplate> {

	/** Makes this template the one in use, and no other. @return false when the id is unknown */
	boolean changeTemplateUsed(String id);
}
