// Stand-in for the missing ABBYY engine: the ABBYY OCR engine cannot be had here, so this class
// only keeps the place of the real one and refuses every recognition with an OcrException.
package com.drarotro.common.tools.ocr.abbyy;

import com.drarotro.common.tools.ocr.OcrEngine;
import com.drarotro.common.tools.ocr.OcrException;
import com.google.inject.Inject;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class AbbyyEngine implements OcrEngine {

	private final AbbyyConfiguration configuration;

	@Inject
	public AbbyyEngine(AbbyyConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public void setLocale(List<Locale> locales) {
	}

	@Override
	public String recognize(File pageImage, int dpi) {
		throw new OcrException("The ABBYY OCR engine is missing (load method " + configuration.getLoadMethod()
				+ ", engine path '" + configuration.getEnginePath() + "'): cannot recognise " + pageImage.getName());
	}

	@Override
	public void reset() {
	}
}
