package com.drarotro.easycapture.core.accounting.template.imports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Import of the accounts kept in Sage (OM).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountsTemplateImportSageOM extends AccountsTemplateImport {
}
