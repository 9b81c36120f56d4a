package com.drarotro.easycapture.core.accounting.template.export.sage;

import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.template.export.ExportType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Export into Sage (OM), written by the client, which reports the result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountingExportTemplateSageOM extends AccountingExportTemplate {

	@Override
	public ExportType getExportType() {
		return ExportType.CLIENT_EXPORT;
	}
}
