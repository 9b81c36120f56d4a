/*
 * Pairs an accounting bundle with whether its export went through; both values are fixed at
 * construction, and ExportedBundleFile reuses them for file exports.
 */
package com.drarotro.easycapture.core.services.accounting.export;

import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;

/** The result of a bundle export. */
public class ExportedBundle {

	private final AccountEntryBundle bundle;
	private final boolean exported;

	public ExportedBundle(AccountEntryBundle bundle, boolean exported) {
		this.bundle = bundle;
		this.exported = exported;
	}

	public AccountEntryBundle getBundle() {
		return bundle;
	}

	public boolean isExported() {
		return exported;
	}
}
