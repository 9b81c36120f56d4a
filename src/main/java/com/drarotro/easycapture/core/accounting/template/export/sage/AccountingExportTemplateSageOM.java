package com.drarotro.easycapture.core.accounting.template.export.sage;

import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.template.export.ExportType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Export into Sage (OM), written by the client, which reports the result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountingExportTemplateSageOM extends AccountingExportTemplate {

	/** The values a Sage entry line is made of. */
	static final List<String> SAGE_VARIABLES = List.of("LEDGER_CODE", "ENTRY_DATE_VARIABLE", "PIECE_NUMBER_ENTRY_VARIABLE",
			"ACCOUNT_VARIABLE", "PERSONAL_ACCOUNT_VARIABLE", "LABEL_VARIABLE", "DEBIT_VARIABLE", "CREDIT_VARIABLE",
			"ANALYTIC_PLAN_CODE", "ANALYTIC_SECTION_CODE", "ANALYTIC_AMOUNT");

	@Override
	public List<String> getVariablesToBind() {
		return SAGE_VARIABLES;
	}

	@Override
	public ExportType getExportType() {
		return ExportType.CLIENT_EXPORT;
	}
}
