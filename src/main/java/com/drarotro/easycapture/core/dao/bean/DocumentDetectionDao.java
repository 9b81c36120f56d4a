package com.drarotro.easycapture.core.dao.bean;

import java.util.List;

import com.drarotro.easycapture.core.model.rdocument.RPage;

/** OCR pages of the documents, one record per document and page number (from 1). */
public interface DocumentDetectionDao {

	/** Stores the page in place of its document's page with its number. */
	void save(RPage page);

	/** @return the page of this document with this number, or null */
	RPage getPage(String documentId, int numPage);

	void removePage(String documentId, int numPage);

	/** @return the ids of the documents a page of which holds the text (any case) */
	Iterable<String> getDocumentIfContains(String text);

	/** Same, among these documents only. */
	Iterable<String> getDocumentIfContains(String text, List<String> documentIds);
}
