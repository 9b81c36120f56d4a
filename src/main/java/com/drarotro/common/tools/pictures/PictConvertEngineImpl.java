/*
 * Writes a page image to a stream as PNG, and fails with an IOException when nothing could be
 * written.
 */
package com.drarotro.common.tools.pictures;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** Image conversions with javax.imageio. */
public class PictConvertEngineImpl implements PictConvertEngine {

	@Override
	public void writePng(BufferedImage image, OutputStream out) throws IOException {
		// ImageIO.write returns false rather than throwing when no writer accepts the image.
		if (!ImageIO.write(image, "png", out)) {
			throw new IOException("No PNG writer for this image");
		}
	}
}
