/*
 * Builds the export templates to seed when none exist: a CSV template marked used, then a Sage OM
 * and a Sage OMC template with only their names set. New template objects are made on each call
 * and returned in an unmodifiable list.
 */
package com.drarotro.easycapture.core.accounting.template.export;

import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOM;
import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOMC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The export templates seeded when none exist.
 */
public final class AccountsTemplateExportDefault {

	/**
	 * The class only serves its static factory, so it has no instances.
	 */
	private AccountsTemplateExportDefault() {
	}

	/** A CSV template (the one used) writing the usual entry-line columns, and one template per Sage kind. */
	public static Collection<AccountingExportTemplate> getDefaultExportTemplates() {
		AccountingExportTemplateTxtCSV csv = new AccountingExportTemplateTxtCSV();
		csv.setName("CSV");
		csv.setUsed(true);
		// The columns are copied into an ArrayList because List.of is unmodifiable, so callers of
		// getColumns can still add or remove columns on the seeded template; getVariablesToBind
		// returns these eight ids in this order.
		csv.setColumns(new ArrayList<>(List.of(new ExportColumn("Ledger", "LEDGER_CODE"), new ExportColumn("Date", "ENTRY_DATE_VARIABLE"),
				new ExportColumn("Piece", "PIECE_NUMBER_ENTRY_VARIABLE"), new ExportColumn("Account", "ACCOUNT_VARIABLE"),
				new ExportColumn("Personal account", "PERSONAL_ACCOUNT_VARIABLE"), new ExportColumn("Label", "LABEL_VARIABLE"),
				new ExportColumn("Debit", "DEBIT_VARIABLE"), new ExportColumn("Credit", "CREDIT_VARIABLE"))));
		AccountingExportTemplateSageOM sageOM = new AccountingExportTemplateSageOM();
		sageOM.setName("Sage OM");
		AccountingExportTemplateSageOMC sageOMC = new AccountingExportTemplateSageOMC();
		sageOMC.setName("Sage OMC");
		return List.of(csv, sageOM, sageOMC);
	}
}
