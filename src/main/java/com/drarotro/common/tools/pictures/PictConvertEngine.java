package com.drarotro.common.tools.pictures;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/** Image conversions: PNG encoding of the page images. */
public interface PictConvertEngine {

	void writePng(BufferedImage image, OutputStream out) throws IOException;
}
