package com.drarotro.easycapture.core.model.rdocument;

import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * OCR result of a document, stored inside its DocumentBean. Its pages (numbered from 1) are
 * stored on their own through the DocumentDetectionDao and loaded when first asked for; the DAO,
 * the page cache and the local PDF made by the OCR are neither stored nor sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RDocument {

	private Rectangle rectangle;
	private String documentBeanId;
	private int nbPage;
	@JsonIgnore
	private DocumentDetectionDao documentDetectionDao;
	@JsonIgnore
	private File pdf;
	@JsonIgnore
	private final Map<Integer, RPage> pages = new TreeMap<>();

	public RDocument() {
	}

	public RDocument(Rectangle rectangle, String documentBeanId, int nbPage) {
		this.rectangle = rectangle;
		this.documentBeanId = documentBeanId;
		this.nbPage = nbPage;
	}

	@JsonIgnore
	public void setDocumentDetectionDao(DocumentDetectionDao documentDetectionDao) {
		this.documentDetectionDao = documentDetectionDao;
	}

	/** The page (from 1): from the cache, else loaded through the DAO and kept; null when absent. */
	public synchronized RPage getPage(int numPage) {
		RPage page = pages.get(numPage);
		if (page == null && documentDetectionDao != null && documentBeanId != null) {
			page = documentDetectionDao.getPage(documentBeanId, numPage);
			if (page != null) {
				pages.put(numPage, page);
			}
		}
		return page;
	}

	/**
	 * The page freshly loaded through the DAO, not the cached object (the caller may change it);
	 * without a DAO, the page the document holds.
	 */
	public synchronized RPage getPageUncache(int numPage) {
		if (documentDetectionDao != null && documentBeanId != null) {
			return documentDetectionDao.getPage(documentBeanId, numPage);
		}
		return pages.get(numPage);
	}

	/** Gives the page to this document (its bean id) and stores it through the DAO when there is one. */
	public synchronized void addNewRPage(RPage page) {
		cachePage(page);
		if (documentDetectionDao != null) {
			documentDetectionDao.save(page);
		}
	}

	/** Gives the page to this document (its bean id) without storing it. */
	public synchronized void cachePage(RPage page) {
		page.setDocumentBeanId(documentBeanId);
		pages.put(page.getNumPage(), page);
	}

	/** Every word of every page, with its zone in percent of its page. */
	@JsonIgnore
	public List<ZonedWord> getZonedWords() {
		List<ZonedWord> words = new ArrayList<>();
		for (int i = 1; i <= nbPage; i++) {
			RPage page = getPage(i);
			if (page == null) {
				continue;
			}
			Rectangle frame = page.getRectangle() != null ? page.getRectangle() : rectangle;
			for (RLine line : page.getLines()) {
				for (RWord w : line.getElement()) {
					if (w.getRectangle() != null) {
						words.add(new ZonedWord(w.getText(), frame == null ? w.getRectangle() : w.getRectangle().toPercentOf(frame), i));
					}
				}
			}
		}
		return words;
	}

	public Rectangle getRectangle() {
		return rectangle;
	}

	public void setRectangle(Rectangle rectangle) {
		this.rectangle = rectangle;
	}

	public String getDocumentBeanId() {
		return documentBeanId;
	}

	public void setDocumentBeanId(String documentBeanId) {
		this.documentBeanId = documentBeanId;
	}

	public int getNbPage() {
		return nbPage;
	}

	public void setNbPage(int nbPage) {
		this.nbPage = nbPage;
	}

	/** The local PDF made by the OCR (searchable, or the source pages); the caller deletes it. */
	@JsonIgnore
	public File getPDF() {
		return pdf;
	}

	@JsonIgnore
	public void setPDF(File pdf) {
		this.pdf = pdf;
	}
}
