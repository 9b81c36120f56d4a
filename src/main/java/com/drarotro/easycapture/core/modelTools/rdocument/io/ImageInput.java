package com.drarotro.easycapture.core.modelTools.rdocument.io;

import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl.OCRParams;

import java.io.File;
import java.io.IOException;

/**
 * Turns a source file (a PDF or an image) into the OCR pages of an RDocument, with its page count,
 * its rectangle and a local PDF of its pages ({@link RDocument#getPDF()}).
 */
public interface ImageInput {

	/** OCR of the file into the document, whose pages are stored through its DAO when it has one. */
	RDocument apply(File source, RDocument document) throws IOException;

	/**
	 * @throws IOException when the file cannot be read
	 * @throws com.drarotro.common.tools.ocr.OcrException when the OCR engine fails
	 */
	RDocument apply(File source, RDocument document, OCRParams params) throws IOException;

	/** Clears the state of the OCR engine (after an error, or when it has been idle). */
	void reset();
}
