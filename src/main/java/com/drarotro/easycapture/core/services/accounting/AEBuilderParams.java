package com.drarotro.easycapture.core.services.accounting;

import java.util.List;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;

/** Everything the entries of one document are built from (made by AccountEntryBuilderService#build). */
public class AEBuilderParams {

	String idDocument;
	String documentType;
	FlatDocumentIndexes indexes;
	Buyer buyer;
	ThirdPart thirdPart;
	/** The third part's personal account, or null. */
	Account thirdPartAccount;
	/** One entry is built per part. */
	List<TemplateAEPart> parts;
	Ledger ledger;
	GeneralAccountingConfiguration generalAccountingConfiguration;
	AAnalyticalBreakdown analyticalBreakdown;

	AEBuilderParams() {
	}

	public GeneralAccountingConfiguration getGeneralAccountingConfiguration() {
		return generalAccountingConfiguration;
	}

	/** The buyer's breakdown, or null. */
	public AAnalyticalBreakdown getAnalyticalBreakdown() {
		return analyticalBreakdown;
	}
}
