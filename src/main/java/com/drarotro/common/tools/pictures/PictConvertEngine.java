package com.drarotro.common.tools.pictures;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/** Image conversions: rotation, resizing, PNG and JPEG encoding. */
public interface PictConvertEngine {

	/** The image turned clockwise by the angle (degrees) on a canvas that holds all of it. */
	BufferedImage rotate(BufferedImage image, double degrees);

	/** The image scaled to the size. */
	BufferedImage resize(BufferedImage image, int width, int height);

	void writePng(BufferedImage image, OutputStream out) throws IOException;

	/** @param quality from 0 (smallest) to 1 (best) */
	void writeJpeg(BufferedImage image, float quality, OutputStream out) throws IOException;
}
