/*
 * Carries the document, third-part and ledger type lists with the default document type id, all
 * set once in the constructor and read through getters.
 */
package com.drarotro.easycapture.core.facade.types;

import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.template.DocumentType;

import java.util.List;

/** Every type list at once, with the id of the default document type. */
public class OBTypesFacade {

	private final List<DocumentType> documentTypes;
	private final List<ThirdPartType> thirdPartTypes;
	private final List<LedgerType> ledgerTypes;
	private final String defaultDocumentType;

	/**
	 * The lists are kept as given, not copied, so changes the caller makes afterwards show through
	 * the getters.
	 */
	public OBTypesFacade(List<DocumentType> documentTypes, List<ThirdPartType> thirdPartTypes, List<LedgerType> ledgerTypes, String defaultDocumentType) {
		this.documentTypes = documentTypes;
		this.thirdPartTypes = thirdPartTypes;
		this.ledgerTypes = ledgerTypes;
		this.defaultDocumentType = defaultDocumentType;
	}

	/**
	 * Returns the stored list itself, so a caller that modifies it changes what later callers see.
	 */
	public List<DocumentType> getDocumentTypes() {
		return documentTypes;
	}

	public List<ThirdPartType> getThirdPartTypes() {
		return thirdPartTypes;
	}

	public List<LedgerType> getLedgerTypes() {
		return ledgerTypes;
	}

	public String getDefaultDocumentType() {
		return defaultDocumentType;
	}
}
