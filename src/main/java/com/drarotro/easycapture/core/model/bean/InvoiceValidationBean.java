/*
 * Carries one save or validation request as independent fields, set by the JSON mapper or by the
 * setters. Nothing here checks the values or relates one to another, and unknown JSON properties
 * are skipped on reading. Only the account entry list is kept non-null; every other reference
 * stays null until set.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** What the user sends to save or validate a document. The validation duration is in ms. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoiceValidationBean {

	private FlatDocumentIndexes flatDocumentIndexes;
	/**
	 * Has no default, unlike validAccountEntries, so it is null when no locked objects were given.
	 */
	private List<LockableObject> lockedObjects;
	private Template template;
	private List<DMSComment> waitingDmsComments;
	private ThirdPart thirdPart;
	private String idBuyer;
	/**
	 * Starts as an empty list, and the setter swaps null for a new empty list, so callers can loop
	 * over it without a null check.
	 */
	private List<AccountEntry> validAccountEntries = new ArrayList<>();
	/**
	 * A primitive long, so it is 0 when the request carries no duration; a value of 1500 means 1.5
	 * seconds.
	 */
	private long validationDuration;
	private TemplateAccountEntry templateAccountEntry;
	/**
	 * This flag and dmsTaskValidation are primitives and read as false when absent.
	 */
	private boolean saveTemplateAccountEntry;
	private boolean dmsTaskValidation;

	public FlatDocumentIndexes getFlatDocumentIndexes() {
		return flatDocumentIndexes;
	}

	public void setFlatDocumentIndexes(FlatDocumentIndexes flatDocumentIndexes) {
		this.flatDocumentIndexes = flatDocumentIndexes;
	}

	public List<LockableObject> getLockedObjects() {
		return lockedObjects;
	}

	public void setLockedObjects(List<LockableObject> lockedObjects) {
		this.lockedObjects = lockedObjects;
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public List<DMSComment> getWaitingDmsComments() {
		return waitingDmsComments;
	}

	public void setWaitingDmsComments(List<DMSComment> waitingDmsComments) {
		this.waitingDmsComments = waitingDmsComments;
	}

	public ThirdPart getThirdPart() {
		return thirdPart;
	}

	public void setThirdPart(ThirdPart thirdPart) {
		this.thirdPart = thirdPart;
	}

	public String getIdBuyer() {
		return idBuyer;
	}

	public void setIdBuyer(String idBuyer) {
		this.idBuyer = idBuyer;
	}

	public List<AccountEntry> getValidAccountEntries() {
		return validAccountEntries;
	}

	public void setValidAccountEntries(List<AccountEntry> validAccountEntries) {
		// A non-null list is stored as given, not copied, so later changes to it by the caller
		// show here.
		this.validAccountEntries = validAccountEntries == null ? new ArrayList<>() : validAccountEntries;
	}

	public long getValidationDuration() {
		return validationDuration;
	}

	public void setValidationDuration(long validationDuration) {
		this.validationDuration = validationDuration;
	}

	public TemplateAccountEntry getTemplateAccountEntry() {
		return templateAccountEntry;
	}

	public void setTemplateAccountEntry(TemplateAccountEntry templateAccountEntry) {
		this.templateAccountEntry = templateAccountEntry;
	}

	public boolean getSaveTemplateAccountEntry() {
		return saveTemplateAccountEntry;
	}

	public void setSaveTemplateAccountEntry(boolean saveTemplateAccountEntry) {
		this.saveTemplateAccountEntry = saveTemplateAccountEntry;
	}

	public boolean getDmsTaskValidation() {
		return dmsTaskValidation;
	}

	public void setDmsTaskValidation(boolean dmsTaskValidation) {
		this.dmsTaskValidation = dmsTaskValidation;
	}
}
