package com.drarotro.common.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * PDF helpers (Apache PDFBox). Built once from the configuration, which sets whether the stored
 * file of a document is its original file (tools.document.output.original, false) instead of
 * the PDF made by the OCR.
 */
public class PDFUtils {

	/**
	 * Resolution of page images, for the OCR as for the previews, so that OCR coordinates are
	 * pixels of the preview images.
	 */
	public static final int RENDER_DPI = 300;

	private static volatile boolean outputIsOriginal = false;

	public PDFUtils(IOBConfiguration conf) {
		setOutputIsOriginal(Boolean.parseBoolean(conf.getString("tools.document.output.original", "false").trim()));
	}

	private static void setOutputIsOriginal(boolean value) {
		outputIsOriginal = value;
	}

	/** True when the original file of a document is stored instead of the PDF made by the OCR. */
	public static boolean outputIsOriginal() {
		return outputIsOriginal;
	}

	/** Image of one page (from 0) at {@link #RENDER_DPI}. */
	public static BufferedImage pageToImage(PDDocument document, int pageIndex, ImageType type) throws IOException {
		return new PDFRenderer(document).renderImageWithDPI(pageIndex, RENDER_DPI, type);
	}

	/** Adds a page holding the image, sized so that rendering it at the given resolution gives the image's pixels. */
	public static void addImagePage(PDDocument document, BufferedImage image, int dpi) throws IOException {
		float width = image.getWidth() * 72f / dpi;
		float height = image.getHeight() * 72f / dpi;
		PDPage page = new PDPage(new PDRectangle(width, height));
		document.addPage(page);
		PDImageXObject xObject = LosslessFactory.createFromImage(document, image);
		try (PDPageContentStream content = new PDPageContentStream(document, page)) {
			content.drawImage(xObject, 0, 0, width, height);
		}
	}

	/** Saves the document without its encryption (possible once it opened without a user password). */
	public static void saveDecrypted(PDDocument document, File target) throws IOException {
		if (document.isEncrypted()) {
			document.setAllSecurityToBeRemoved(true);
		}
		document.save(target);
	}
}
