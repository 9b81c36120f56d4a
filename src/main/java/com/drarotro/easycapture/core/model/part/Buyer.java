package com.drarotro.easycapture.core.model.part;

import java.util.ArrayList;
import java.util.List;

import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.input.InputWay;
import com.drarotro.easycapture.core.input.LocalFolderInputWay;
import com.drarotro.easycapture.core.model.bean.AdditionalInformation;
import com.drarotro.easycapture.core.model.part.keyword.TemplateKeyword;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The company that receives the documents. It holds the ways its documents come in (local and DMS folders), its
 * templates and document types, its template keywords, the values never to take for a third part's data (e.g. its
 * own VAT number), whether it uses the third parts shared between buyers, and its accounting environment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Buyer extends AThirdPart {

	private String address;
	private String zipCode;
	private String city;
	private String phoneNumber;
	private String faxNumber;
	private String tvaIntra;
	private List<AdditionalInformation> additionalInformations = new ArrayList<>();
	private List<InputWay> inputWays = new ArrayList<>();
	private List<DetailTemplate> templates = new ArrayList<>();
	private List<String> docTypes = new ArrayList<>();
	private List<TemplateKeyword> keywords = new ArrayList<>();
	private List<String> infosToExlude = new ArrayList<>();
	private boolean thirdPartSharable;
	private List<FinancialPeriod> financialPeriods = new ArrayList<>();
	private List<Ledger> ledgers = new ArrayList<>();
	private GeneralAccountingConfiguration accountingConfiguration;

	public Buyer() {
	}

	/** A new list of the local folders the buyer's documents come from. */
	@JsonIgnore
	public List<LocalFolderInputWay> getLocalFolderInput() {
		return ListOperationUtils.filterAndCastList(getInputWays(), LocalFolderInputWay.class);
	}

	/** A new list of the DMS folders the buyer's documents come from. */
	@JsonIgnore
	public List<DMSFolderInputWay> getDMSFolderInput() {
		return ListOperationUtils.filterAndCastList(getInputWays(), DMSFolderInputWay.class);
	}

	/** The buyer's template derived from this template, or null. */
	public DetailTemplate getDetailTemplateFromParentID(String parentID) {
		if (parentID == null) {
			return null;
		}
		return getTemplates().stream().filter(t -> t != null && parentID.equals(t.getParentID())).findFirst().orElse(null);
	}

	/** Adds the period unless one with the same values is already there. */
	public void addFinancialPeriod(FinancialPeriod period) {
		if (period != null && getFinancialPeriods().stream().noneMatch(p -> p != null && p.isEqualsValues(period))) {
			financialPeriods.add(period);
		}
	}

	/** Adds the ledger unless one with the same values is already there. */
	public void addLedger(Ledger ledger) {
		if (ledger != null && getLedgers().stream().noneMatch(l -> l != null && l.isEqualsValues(ledger))) {
			ledgers.add(ledger);
		}
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getFaxNumber() {
		return faxNumber;
	}

	public void setFaxNumber(String faxNumber) {
		this.faxNumber = faxNumber;
	}

	public String getTvaIntra() {
		return tvaIntra;
	}

	public void setTvaIntra(String tvaIntra) {
		this.tvaIntra = tvaIntra;
	}

	public List<AdditionalInformation> getAdditionalInformations() {
		return additionalInformations;
	}

	public void setAdditionalInformations(List<AdditionalInformation> additionalInformations) {
		this.additionalInformations = additionalInformations;
	}

	/** Never null. */
	public List<InputWay> getInputWays() {
		if (inputWays == null) {
			inputWays = new ArrayList<>();
		}
		return inputWays;
	}

	public void setInputWays(List<InputWay> inputWays) {
		this.inputWays = inputWays;
	}

	/** Never null. */
	public List<DetailTemplate> getTemplates() {
		if (templates == null) {
			templates = new ArrayList<>();
		}
		return templates;
	}

	public void setTemplates(List<DetailTemplate> templates) {
		this.templates = templates;
	}

	/** Never null. */
	public List<String> getDocTypes() {
		if (docTypes == null) {
			docTypes = new ArrayList<>();
		}
		return docTypes;
	}

	public void setDocTypes(List<String> docTypes) {
		this.docTypes = docTypes;
	}

	/** Never null. */
	public List<TemplateKeyword> getKeywords() {
		if (keywords == null) {
			keywords = new ArrayList<>();
		}
		return keywords;
	}

	public void setKeywords(List<TemplateKeyword> keywords) {
		this.keywords = keywords;
	}

	/** Never null. */
	public List<String> getInfosToExlude() {
		if (infosToExlude == null) {
			infosToExlude = new ArrayList<>();
		}
		return infosToExlude;
	}

	public void setInfosToExlude(List<String> infosToExlude) {
		this.infosToExlude = infosToExlude;
	}

	public boolean getThirdPartSharable() {
		return thirdPartSharable;
	}

	public void setThirdPartSharable(boolean thirdPartSharable) {
		this.thirdPartSharable = thirdPartSharable;
	}

	/** Never null. */
	public List<FinancialPeriod> getFinancialPeriods() {
		if (financialPeriods == null) {
			financialPeriods = new ArrayList<>();
		}
		return financialPeriods;
	}

	public void setFinancialPeriods(List<FinancialPeriod> financialPeriods) {
		this.financialPeriods = financialPeriods;
	}

	/** Never null. */
	public List<Ledger> getLedgers() {
		if (ledgers == null) {
			ledgers = new ArrayList<>();
		}
		return ledgers;
	}

	public void setLedgers(List<Ledger> ledgers) {
		this.ledgers = ledgers;
	}

	public GeneralAccountingConfiguration getAccountingConfiguration() {
		return accountingConfiguration;
	}

	public void setAccountingConfiguration(GeneralAccountingConfiguration accountingConfiguration) {
		this.accountingConfiguration = accountingConfiguration;
	}
}
