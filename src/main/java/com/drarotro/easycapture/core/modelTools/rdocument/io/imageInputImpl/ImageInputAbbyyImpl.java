package com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl;

import com.drarotro.common.tools.ocr.OcrEngine;
import com.drarotro.common.tools.pictures.PictConvertEngine;
import com.google.inject.Inject;

/**
 * Image input of the ABBYY configuration: the same page pipeline as the hOCR one, read by the
 * ABBYY engine bound as OcrEngine. Its failures (an OcrException) reach the caller.
 */
public class ImageInputAbbyyImpl extends ImageInputHocrImpl {

	@Inject
	public ImageInputAbbyyImpl(OcrEngine ocrEngine, PictConvertEngine pictConvertEngine) {
		super(ocrEngine, pictConvertEngine);
	}
}
