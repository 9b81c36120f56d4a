package com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl;

/** Options of one OCR run. */
public class OCRParams {

	private final boolean savePages;

	/**
	 * @param savePages true to store the pages through the document's DAO as they are made; false
	 *            to only keep them in the document (the caller stores them itself, e.g. after
	 *            renumbering a page OCRed again on its own)
	 */
	public OCRParams(boolean savePages) {
		this.savePages = savePages;
	}

	public boolean isSavePages() {
		return savePages;
	}
}
