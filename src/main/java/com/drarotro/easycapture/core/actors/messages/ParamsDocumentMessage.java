package com.drarotro.easycapture.core.actors.messages;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;

import java.io.File;
import java.util.List;

/** A file to capture into its bean, for the given buyers; a prior message is handled before the others. */
public class ParamsDocumentMessage {

	private final File scannedFile;
	private final DocumentBean bean;
	private final boolean deleteScannedFileAfterProcess;
	private final List<Buyer> buyers;
	private final boolean priorMessage;
	private int nbTry;

	public ParamsDocumentMessage(File scannedFile, DocumentBean bean, boolean deleteScannedFileAfterProcess, List<Buyer> buyers, boolean prior) {
		this.scannedFile = scannedFile;
		this.bean = bean;
		this.deleteScannedFileAfterProcess = deleteScannedFileAfterProcess;
		this.buyers = buyers;
		this.priorMessage = prior;
	}

	public File getScannedFile() {
		return scannedFile;
	}

	public DocumentBean getBean() {
		return bean;
	}

	public boolean isDeleteScannedFileAfterProcess() {
		return deleteScannedFileAfterProcess;
	}

	public List<Buyer> getBuyers() {
		return buyers;
	}

	public boolean isPriorMessage() {
		return priorMessage;
	}

	/** Times the capture was tried again. */
	public int getNbTry() {
		return nbTry;
	}

	public void setNbTry(int nbTry) {
		this.nbTry = nbTry;
	}
}
