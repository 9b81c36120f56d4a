package com.drarotro.easycapture.core.accounting.template.imports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Import of the accounts kept in Sage (OMC).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountsTemplateImportSageOMC extends AccountsTemplateImport {
}
