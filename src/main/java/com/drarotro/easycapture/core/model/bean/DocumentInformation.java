/*
 * Holds one document as a flat list row, with a plain getter and setter per field. There are no
 * checks, defaults or derived values, so a row shows exactly what was copied into it or read from
 * JSON. Unknown JSON properties are ignored.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.input.InputWay;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/** A document as one row of a list (see DocumentBean#toDocumentInformation). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentInformation {

	private String id;
	private String filename;
	private String idDMS;
	private InputWay inputWay;
	/**
	 * Null until set, so a reader calling isVideocodagePassed on it must check for null first.
	 */
	private DocumentState state;
	/**
	 * documentNumber and nbPage are primitives, so an unset value, or one missing from the JSON,
	 * reads as 0 and never as null.
	 */
	private long documentNumber;
	private String documentType;
	private String templateName;
	private String buyerName;
	private String thirdPartName;
	/**
	 * The setter keeps the caller's Date and the getter hands back that same object, so changing
	 * the returned Date changes this row.
	 */
	private Date creation;
	private int nbPage;
	private boolean duplicated;
	/**
	 * locked and lockedByOther are stored separately. Nothing here keeps them consistent, so
	 * setting one leaves the other unchanged; a row can even say lockedByOther while locked is
	 * false.
	 */
	private boolean locked;
	private String userEditingName;
	private boolean lockedByOther;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getIDDMS() {
		return idDMS;
	}

	public void setIDDMS(String idDMS) {
		this.idDMS = idDMS;
	}

	public InputWay getInputWay() {
		return inputWay;
	}

	public void setInputWay(InputWay inputWay) {
		this.inputWay = inputWay;
	}

	public DocumentState getState() {
		return state;
	}

	public void setState(DocumentState state) {
		this.state = state;
	}

	public long getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(long documentNumber) {
		this.documentNumber = documentNumber;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}

	public String getThirdPartName() {
		return thirdPartName;
	}

	public void setThirdPartName(String thirdPartName) {
		this.thirdPartName = thirdPartName;
	}

	public Date getCreation() {
		return creation;
	}

	public void setCreation(Date creation) {
		this.creation = creation;
	}

	public int getNbPage() {
		return nbPage;
	}

	public void setNbPage(int nbPage) {
		this.nbPage = nbPage;
	}

	public boolean isDuplicated() {
		return duplicated;
	}

	public void setDuplicated(boolean duplicated) {
		this.duplicated = duplicated;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getUserEditingName() {
		return userEditingName;
	}

	public void setUserEditingName(String userEditingName) {
		this.userEditingName = userEditingName;
	}

	/** True when the document is locked by someone other than the user the row was made for. */
	public boolean isLockedByOther() {
		return lockedByOther;
	}

	public void setLockedByOther(boolean lockedByOther) {
		this.lockedByOther = lockedByOther;
	}
}
