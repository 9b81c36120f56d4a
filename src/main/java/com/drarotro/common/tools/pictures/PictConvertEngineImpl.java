package com.drarotro.common.tools.pictures;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Image conversions with java.awt and javax.imageio. */
public class PictConvertEngineImpl implements PictConvertEngine {

	@Override
	public BufferedImage rotate(BufferedImage image, double degrees) {
		double rad = Math.toRadians(degrees);
		double sin = Math.abs(Math.sin(rad));
		double cos = Math.abs(Math.cos(rad));
		int w = image.getWidth();
		int h = image.getHeight();
		int nw = (int) Math.round(w * cos + h * sin);
		int nh = (int) Math.round(h * cos + w * sin);
		BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.translate((nw - w) / 2.0, (nh - h) / 2.0);
		g.rotate(rad, w / 2.0, h / 2.0);
		g.drawRenderedImage(image, null);
		g.dispose();
		return out;
	}

	@Override
	public BufferedImage resize(BufferedImage image, int width, int height) {
		int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage out = new BufferedImage(width, height, type);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return out;
	}

	@Override
	public void writePng(BufferedImage image, OutputStream out) throws IOException {
		if (!ImageIO.write(image, "png", out)) {
			throw new IOException("No PNG writer for this image");
		}
	}

	/** JPEG has no transparency: transparent parts become white. */
	@Override
	public void writeJpeg(BufferedImage image, float quality, OutputStream out) throws IOException {
		BufferedImage rgb = image;
		if (image.getColorModel().hasAlpha() || image.getType() == BufferedImage.TYPE_CUSTOM) {
			rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(image, 0, 0, Color.WHITE, null);
			g.dispose();
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
			writer.setOutput(ios);
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			writer.dispose();
		}
	}
}
