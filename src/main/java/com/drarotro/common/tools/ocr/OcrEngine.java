package com.drarotro.common.tools.ocr;

import java.io.File;
import java.util.List;
import java.util.Locale;

/** An OCR engine that reads one page image and answers its text as hOCR (XHTML). */
public interface OcrEngine {

	/** Languages to recognise, the first one first. */
	void setLocale(List<Locale> locales);

	/**
	 * hOCR of one page image (ocr_page, ocr_line and ocrx_word elements with their bbox in pixels
	 * of the image).
	 *
	 * @param pageImage image of one page
	 * @param dpi resolution of the image, 0 or less when unknown
	 * @throws OcrException when the engine fails or cannot run
	 */
	String recognize(File pageImage, int dpi);

	/** Releases what the engine keeps between pages. */
	void reset();
}
