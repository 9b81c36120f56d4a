/*
 * Runs OCR on a source file page by page: apply opens a scratch folder and a target PDF, then
 * picks the PDF or the image reader by file name or header. Each reader renders its pages to
 * images, and ocrPage writes each image as a PNG, sends it to the engine and parses the hOCR
 * answer into an RPage. The resulting page list then gives the document its rectangle, page count,
 * stored or cached pages and PDF. The scratch folder is removed in every case; the PDF is removed
 * only when a step fails.
 */
package com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl;

import com.drarotro.common.tools.ocr.OcrEngine;
import com.drarotro.common.tools.ocr.OcrException;
import com.drarotro.common.tools.pictures.PictConvertEngine;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.common.utils.PDFUtils;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RLine;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.rdocument.RWord;
import com.drarotro.easycapture.core.modelTools.rdocument.io.ImageInput;
import com.google.inject.Inject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import play.Logger;

/**
 * Image input through an OCR engine answering hOCR: each page of the source (a PDF, or an image,
 * possibly of several frames) becomes an image at {@link PDFUtils#RENDER_DPI}, is read by the
 * engine, and its ocr_line / ocrx_word elements become the lines and words of an RPage in pixels
 * of that image. The local PDF of the document holds the source pages (a PDF source, without
 * its encryption) or the images. Keeps no state: one instance may serve several threads.
 */
public class ImageInputHocrImpl implements ImageInput {

	private static final Logger.ALogger logger = Logger.of(ImageInputHocrImpl.class);
	/** Classes of the hOCR elements that hold one line of words. */
	private static final List<String> LINE_CLASSES = Arrays.asList("ocr_line", "ocr_header", "ocr_caption", "ocr_textfloat");
	private final OcrEngine ocrEngine;
	private final PictConvertEngine pictConvertEngine;

	@Inject
	public ImageInputHocrImpl(OcrEngine ocrEngine, PictConvertEngine pictConvertEngine) {
		this.ocrEngine = ocrEngine;
		this.pictConvertEngine = pictConvertEngine;
	}

	@Override
	public RDocument apply(File source, RDocument document) throws IOException {
		return apply(source, document, new OCRParams(true));
	}

	@Override
	public RDocument apply(File source, RDocument document, OCRParams params) throws IOException {
		logger.debug("OCR of {}", source.getName());
		// Scratch folder for the page PNGs, deleted in the finally block.
		Path work = Files.createTempDirectory("ocr-pages");
		// Created before reading so either reader can save into it; deleted in the finally block
		// unless every step succeeded.
		File pdf = OBFileUtil.createFileInTempFolder(source.getName(), ".pdf");
		boolean done = false;
		try {
			List<RPage> pages = isPdf(source) ? readPdf(source, pdf, work) : readImage(source, pdf, work);
			// The document size is the largest right edge and the largest bottom edge over all
			// pages, e.g. pages of 2480x3508 and 3508x2480 give 3508x3508; with no pages it is
			// 0x0.
			double width = pages.stream().mapToDouble(p -> p.getRectangle().getX2()).max().orElse(0);
			double height = pages.stream().mapToDouble(p -> p.getRectangle().getY2()).max().orElse(0);
			document.setRectangle(new Rectangle(0, 0, width, height));
			document.setNbPage(pages.size());
			for (RPage page : pages) {
				// With null params, pages are added as if savePages were set; otherwise
				// isSavePages chooses between addNewRPage and cachePage only.
				if (params == null || params.isSavePages()) {
					document.addNewRPage(page);
				} else {
					document.cachePage(page);
				}
			}
			document.setPDF(pdf);
			// Set only after setPDF, so a failure at any earlier step leaves the PDF to be
			// deleted.
			done = true;
			return document;
		} finally {
			FileUtils.deleteQuietly(work.toFile());
			if (!done) {
				FileUtils.deleteQuietly(pdf);
			}
		}
	}

	@Override
	public void reset() {
		ocrEngine.reset();
	}

	private List<RPage> readPdf(File source, File pdf, Path work) throws IOException {
		List<RPage> pages = new ArrayList<>();
		try (PDDocument doc = PDDocument.load(source)) {
			for (int i = 0; i < doc.getNumberOfPages(); i++) {
				// Pages are rendered in grey and numbered from 1.
				pages.add(ocrPage(PDFUtils.pageToImage(doc, i, ImageType.GRAY), i + 1, work));
			}
			// Written only after every page has been read, so an OCR failure leaves no saved
			// pages; apply then deletes the target file.
			PDFUtils.saveDecrypted(doc, pdf);
		}
		return pages;
	}

	private List<RPage> readImage(File source, File pdf, Path work) throws IOException {
		List<RPage> pages = new ArrayList<>();
		try (ImageInputStream in = ImageIO.createImageInputStream(source); PDDocument doc = new PDDocument()) {
			// createImageInputStream gives null when no stream suits the file; that case is
			// treated like a format that no reader knows.
			Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext()) {
				throw new IOException("Unreadable image file: " + source.getName());
			}
			// Only the first matching reader is used.
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				// With allowSearch true the reader counts every frame, so a multi-frame TIFF gives
				// one page per frame.
				int frames = reader.getNumImages(true);
				for (int i = 0; i < frames; i++) {
					BufferedImage image = reader.read(i);
					pages.add(ocrPage(image, i + 1, work));
					// Each frame also becomes one page of the new PDF, which keeps the PDF pages
					// in step with the OCR pages.
					PDFUtils.addImagePage(doc, image, PDFUtils.RENDER_DPI);
				}
			} finally {
				// Released even when a frame fails to read or to be recognised.
				reader.dispose();
			}
			doc.save(pdf);
		}
		return pages;
	}

	private RPage ocrPage(BufferedImage image, int numPage, Path work) throws IOException {
		// Named by page number, so pages never overwrite one another in the shared scratch folder.
		File png = work.resolve("page-" + numPage + ".png").toFile();
		try (OutputStream out = Files.newOutputStream(png.toPath())) {
			pictConvertEngine.writePng(image, out);
		}
		String hocr = ocrEngine.recognize(png, PDFUtils.RENDER_DPI);
		// Removed at once; apply also removes the whole folder.
		FileUtils.deleteQuietly(png);
		// The image size is the fallback page rectangle when the hOCR has no ocr_page bbox.
		return parseHocr(hocr, numPage, image.getWidth(), image.getHeight());
	}

	/**
	 * Page of one hOCR page: lines and words in document order with their bbox; the page
	 * rectangle is the ocr_page bbox, else the image size.
	 */
	static RPage parseHocr(String hocr, int numPage, int width, int height) {
		org.w3c.dom.Document dom;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The parser neither loads the external DTD named by the XHTML DOCTYPE of hOCR nor
			// resolves external entities.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			dom = factory.newDocumentBuilder().parse(new InputSource(new StringReader(hocr)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// OcrException needs no throws clause here, so it passes through apply to the caller.
			throw new OcrException("Unreadable hOCR for page " + numPage, e);
		}
		Rectangle pageRect = new Rectangle(0, 0, width, height);
		List<RLine> lines = new ArrayList<>();
		// Walks every element in document order, so lines come out in the order the engine wrote
		// them; a later ocr_page box replaces an earlier one.
		NodeList all = dom.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			String cls = e.getAttribute("class");
			if ("ocr_page".equals(cls)) {
				Rectangle box = bbox(e);
				pageRect = box != null ? box : pageRect;
			} else if (LINE_CLASSES.contains(cls)) {
				List<RWord> words = new ArrayList<>();
				// Takes all descendants, not only children, so words nested in other spans are
				// still found; a word is kept only when it has both text and a bbox.
				NodeList spans = e.getElementsByTagName("*");
				for (int j = 0; j < spans.getLength(); j++) {
					Element w = (Element) spans.item(j);
					String text = w.getTextContent().trim();
					Rectangle box = bbox(w);
					if ("ocrx_word".equals(w.getAttribute("class")) && !text.isEmpty() && box != null) {
						words.add(new RWord(text, box));
					}
				}
				if (!words.isEmpty()) {
					Rectangle box = bbox(e);
					if (box == null) {
						// A line without its own bbox gets the union of its word boxes; get()
						// cannot fail because words is not empty here.
						box = words.stream().map(RWord::getRectangle).reduce(Rectangle::union).get();
					}
					lines.add(new RLine(box, words));
				}
			}
		}
		String text = lines.stream().map(RLine::text).collect(Collectors.joining("\n"));
		// The image offset is numPage - 1, so page 1 is image 0.
		return new RPage(numPage, pageRect, lines, text, numPage - 1);
	}

	/** The "bbox x1 y1 x2 y2" property of an hOCR title, or null. */
	private static Rectangle bbox(Element e) {
		// A title such as "bbox 10 20 110 40; x_wconf 95" splits into properties; the first bbox
		// with four values wins, and an unparsable number gives null.
		for (String prop : e.getAttribute("title").split(";")) {
			String[] v = prop.trim().split("\\s+");
			if (v.length == 5 && "bbox".equals(v[0])) {
				try {
					return new Rectangle(Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]), Double.parseDouble(v[4]));
				} catch (NumberFormatException ex) {
					return null;
				}
			}
		}
		return null;
	}

	private static boolean isPdf(File source) throws IOException {
		// A name ending in .pdf (any case) is enough; otherwise the first five bytes must read
		// "%PDF-".
		if (source.getName().toLowerCase().endsWith(".pdf")) {
			return true;
		}
		byte[] head = new byte[5];
		try (InputStream in = new FileInputStream(source)) {
			// A file shorter than five bytes, or a short read, counts as not a PDF.
			return in.read(head) == 5 && "%PDF-".equals(new String(head, StandardCharsets.US_ASCII));
		}
	}
}
