package com.drarotro.easycapture.core.services.thumbnail;

import com.drarotro.common.tools.pictures.PictConvertEngine;
import com.drarotro.common.utils.PDFUtils;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;

import play.Logger;

/**
 * Page previews: PNG images of the pages of a stored PDF, at the resolution of the OCR (so OCR
 * coordinates are pixels of the previews), stored through the DocumentImageDao under the file id
 * and the page index (from 0).
 */
public class ThumbnailService {

	private static final Logger.ALogger logger = Logger.of(ThumbnailService.class);
	private final DocumentImageDao documentImageDao;
	private final PictConvertEngine pictConvertEngine;

	@Inject
	public ThumbnailService(DocumentImageDao documentImageDao, PictConvertEngine pictConvertEngine) {
		this.documentImageDao = documentImageDao;
		this.pictConvertEngine = pictConvertEngine;
	}

	/**
	 * Makes the previews of the file's pages in place of those stored.
	 *
	 * @param nbPage pages to make, from the first; 0 or less (or more than the PDF has) for all
	 * @return true: the previews are stored and the caller may delete the PDF
	 */
	public boolean generatePreviews(File pdf, int nbPage, String fileId) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			int count = nbPage > 0 ? Math.min(nbPage, document.getNumberOfPages()) : document.getNumberOfPages();
			documentImageDao.removeByFileID(fileId);
			for (int i = 0; i < count; i++) {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				pictConvertEngine.writePng(PDFUtils.pageToImage(document, i, ImageType.RGB), png);
				DocumentFileInfo info = new DocumentFileInfo(fileId + "_" + i + ".png", png.size());
				info.setContentType("image/png");
				documentImageDao.save(info, new ByteArrayInputStream(png.toByteArray()), fileId, i);
			}
			logger.debug("{} previews made for file {}", count, fileId);
		}
		return true;
	}
}
