package com.drarotro.easycapture.core.model.connectors.output;

import com.drarotro.easycapture.core.model.connectors.AConnector;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The folder export connector. With a scheduled export, documents are sent in batches of nbScheduledDocuments,
 * gathered by the gather option; otherwise each document only joins the waiting bundle.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WindowsFolder extends AConnector {

	/** Which waiting documents join a batch: those of the same buyer, third part, document type, or all. */
	public enum GATHER_OPTION { BUYER, THIRDPART, DOCUMENT_TYPE, ALL }

	private boolean scheduledExport;
	private int nbScheduledDocuments;
	private GATHER_OPTION gatherOption;

	public WindowsFolder() {
	}

	public WindowsFolder(String id, boolean activated, boolean scheduledExport, int nbScheduledDocuments, GATHER_OPTION gatherOption) {
		super(id, activated);
		this.scheduledExport = scheduledExport;
		this.nbScheduledDocuments = nbScheduledDocuments;
		this.gatherOption = gatherOption;
	}

	public boolean getScheduledExport() {
		return scheduledExport;
	}

	public void setScheduledExport(boolean scheduledExport) {
		this.scheduledExport = scheduledExport;
	}

	public int getNbScheduledDocuments() {
		return nbScheduledDocuments;
	}

	public void setNbScheduledDocuments(int nbScheduledDocuments) {
		this.nbScheduledDocuments = nbScheduledDocuments;
	}

	public GATHER_OPTION getGatherOption() {
		return gatherOption;
	}

	public void setGatherOption(GATHER_OPTION gatherOption) {
		this.gatherOption = gatherOption;
	}
}
