package com.drarotro.easycapture.core.model.licence;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One licence as sent by the client to be installed: its activation key and what it grants. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenceInfo {

	private String activationKey;
	/** Clients connected at once. */
	private int nbMaxClient;
	/** Documents taken in per licence year. */
	private int nbMaxDocument;

	public LicenceInfo() {
	}

	/**
	 * A licence is valid only when its activation key can be verified. This server holds nothing
	 * to verify a key with, so no licence is valid: it is never installed, and none grants seats or
	 * documents.
	 */
	public boolean checkIsValid() {
		return false;
	}

	public String getActivationKey() {
		return activationKey;
	}

	public void setActivationKey(String activationKey) {
		this.activationKey = activationKey;
	}

	public int getNbMaxClient() {
		return nbMaxClient;
	}

	public void setNbMaxClient(int nbMaxClient) {
		this.nbMaxClient = nbMaxClient;
	}

	public int getNbMaxDocument() {
		return nbMaxDocument;
	}

	public void setNbMaxDocument(int nbMaxDocument) {
		this.nbMaxDocument = nbMaxDocument;
	}
}
