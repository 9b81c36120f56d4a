/*
 * Runs ImageInputHocrImpl with a real Tesseract engine on generated PNG and PDF files and checks
 * the pages, words, stored pages, output PDF and previews it produces. Each test builds a fresh
 * RDocument whose DAO appends saved pages to the saved list, so a test can tell whether pages went
 * through the DAO. The image test passes OCRParams(false) and expects no save, while the PDF test
 * uses the two-argument apply and expects one save per page. Other tests check that unreadable
 * input ends in IOException or OcrException and that the abbyy setting yields ImageInputAbbyyImpl,
 * which refuses work.
 */
package com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.drarotro.common.tools.ocr.OcrEngine;
import com.drarotro.common.tools.ocr.OcrException;
import com.drarotro.common.tools.ocr.tesseract.TesseractEngine;
import com.drarotro.common.tools.pictures.PictConvertEngineImpl;
import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RLine;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.rdocument.RWord;
import com.drarotro.easycapture.core.modelTools.rdocument.io.ImageInput;
import com.drarotro.easycapture.core.services.thumbnail.ThumbnailService;
import com.google.inject.Guice;
import com.typesafe.config.ConfigFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import play.Environment;
import src.console.injectors.ToolsInjector;

public class ImageInputHocrImplTest {

	/**
	 * The text the OCR is expected to give back; split() turns these lines into the word lists the
	 * tests compare against.
	 */
	private static final String LINE1 = "FACTURE NUMERO 4521";
	private static final String LINE2 = "TOTAL MONTANT 980";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Pages passed to the DAO's save; JUnit 4 makes a new test instance per test, so it starts
	 * empty each time.
	 */
	private final List<RPage> saved = new ArrayList<>();

	/** The image input as ToolsInjector builds it by default. */
	private static ImageInput tesseractInput() {
		// The configuration must be set before TesseractEngine is built, since the engine is
		// handed getConfiguration() at construction.
		ConfigurationFactory.getInstance().setEnvironnement(ConfigFactory.parseString("tools.ocr.service = TESSERACT"), Environment.simple());
		OcrEngine engine = new TesseractEngine(ConfigurationFactory.getInstance().getConfiguration());
		engine.setLocale(Collections.singletonList(Locale.FRANCE));
		return new ImageInputHocrImpl(engine, new PictConvertEngineImpl());
	}

	private RDocument newDocument() {
		// Starts with an empty rectangle and zero pages, which apply is expected to fill in.
		RDocument doc = new RDocument(new Rectangle(), "bean", 0);
		doc.setDocumentDetectionDao(new DocumentDetectionDao() {
			public void save(RPage page) {
				saved.add(page);
			}

			public RPage getPage(String documentId, int numPage) {
				return null;
			}

			public void removePage(String documentId, int numPage) {
			}

			public Iterable<String> getDocumentIfContains(String text) {
				return null;
			}

			public Iterable<String> getDocumentIfContains(String text, List<String> documentIds) {
				return null;
			}
		});
		return doc;
	}

	/** The words of the page in reading order, after checking each lies inside the page. */
	private static List<String> words(RPage page) {
		Rectangle r = page.getRectangle();
		List<String> words = new ArrayList<>();
		for (RLine line : page.getLines()) {
			for (RWord w : line.getElement()) {
				Rectangle b = w.getRectangle();
				// Each box must lie within the page and have positive width; on failure the
				// message names the word and the page rectangle.
				assertTrue(w + " inside " + r, b.getX1() >= r.getX1() && b.getY1() >= r.getY1() && b.getX2() <= r.getX2() && b.getY2() <= r.getY2() && b.getX1() < b.getX2());
				words.add(w.getText());
			}
		}
		return words;
	}

	private static List<String> split(String... lines) {
		// Joins the lines with spaces and splits on single spaces, giving every word of all lines
		// in order.
		return Arrays.asList(String.join(" ", lines).split(" "));
	}

	/** Makes the previews of the document's PDF and checks each has the size of its OCR page. */
	private static void assertPreviewsFitPages(RDocument doc) throws IOException {
		List<Rectangle> previews = new ArrayList<>();
		// This DAO checks each preview instead of storing it: content type image/png, file id
		// "file", and page numbers counted from 0 in call order; it then records the image size.
		new ThumbnailService(new DocumentImageDao() {
			public String save(DocumentFileInfo info, InputStream content, String fileId, int page) {
				try {
					BufferedImage image = ImageIO.read(content);
					assertEquals(Arrays.asList("image/png", "file", previews.size()), Arrays.asList(info.getContentType(), fileId, page));
					previews.add(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
					return "image" + page;
				} catch (IOException e) {
					// The override declares no checked exception, so the IOException from
					// ImageIO.read is wrapped.
					throw new UncheckedIOException(e);
				}
			}

			public DocumentFile getById(String fileId, int page) {
				return null;
			}

			public void remove(String imageId) {
			}

			public void removeByFileID(String fileId) {
			}
		}, new PictConvertEngineImpl()).generatePreviews(doc.getPDF(), doc.getNbPage(), "file");
		// There must be one preview per page, each the same size in pixels as the OCR rectangle of
		// page i + 1.
		assertEquals(doc.getNbPage(), previews.size());
		for (int i = 0; i < previews.size(); i++) {
			assertEquals(doc.getPage(i + 1).getRectangle(), previews.get(i));
		}
	}

	private static int pdfPages(File pdf) throws IOException {
		// try-with-resources closes the loaded PDF even when counting fails.
		try (PDDocument doc = PDDocument.load(pdf)) {
			return doc.getNumberOfPages();
		}
	}

	@Test
	public void imageBecomesOnePageOfItsWordsKeptInTheDocumentOnly() throws Exception {
		// A 1400 by 600 white image with two black text lines at baselines 200 and 400.
		BufferedImage image = new BufferedImage(1400, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 1400, 600);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 60));
		g.drawString(LINE1, 80, 200);
		g.drawString(LINE2, 80, 400);
		g.dispose();
		File png = tmp.newFile("scan.png");
		ImageIO.write(image, "png", png);

		// OCRParams(false) keeps the page in the document without saving it through the DAO, as
		// the check on saved shows.
		RDocument doc = tesseractInput().apply(png, newDocument(), new OCRParams(false));

		assertEquals(1, doc.getNbPage());
		// The document rectangle takes the image size in pixels.
		assertEquals(new Rectangle(0, 0, 1400, 600), doc.getRectangle());
		assertEquals(split(LINE1, LINE2), words(doc.getPage(1)));
		assertEquals(2, doc.getPage(1).getLines().size());
		assertEquals(LINE1 + "\n" + LINE2, doc.getPage(1).getText());
		assertTrue("OCRParams(false) stores no page", saved.isEmpty());
		assertEquals(1, pdfPages(doc.getPDF()));
		assertPreviewsFitPages(doc);
		// The output PDF is removed once checked.
		doc.getPDF().delete();
	}

	@Test
	public void pdfPagesBecomePagesStoredThroughTheDocumentDao() throws Exception {
		File pdf = tmp.newFile("two.pdf");
		try (PDDocument source = new PDDocument()) {
			for (String text : new String[] { LINE1, LINE2 }) {
				// Two A4 pages, each with one line of 28-point Helvetica Bold starting at (72,
				// 700) in PDF points.
				PDPage page = new PDPage(PDRectangle.A4);
				source.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(source, page)) {
					content.beginText();
					content.setFont(PDType1Font.HELVETICA_BOLD, 28);
					content.newLineAtOffset(72, 700);
					content.showText(text);
					content.endText();
				}
			}
			source.save(pdf);
		}

		// The two-argument apply stores each page through the DAO.
		RDocument doc = tesseractInput().apply(pdf, newDocument());

		assertEquals(2, doc.getNbPage());
		assertEquals(split(LINE1), words(doc.getPage(1)));
		assertEquals(split(LINE2), words(doc.getPage(2)));
		// 2480 pixels matches A4's 210 mm width at 300 dots per inch (210 / 25.4 * 300 ≈ 2480.3),
		// hence the tolerance of 1.
		assertEquals(2480, doc.getPage(1).getRectangle().getX2(), 1);
		assertEquals(doc.getPage(1).getRectangle(), doc.getRectangle());
		assertEquals(2, saved.size());
		// Pages are saved in order and numbered from 1, each with the document's bean id; page 2
		// has imageOffset 1.
		assertEquals(Arrays.asList(1, 2), Arrays.asList(saved.get(0).getNumPage(), saved.get(1).getNumPage()));
		assertEquals("bean", saved.get(1).getDocumentBeanId());
		assertEquals(1, saved.get(1).imageOffset);
		assertEquals(2, pdfPages(doc.getPDF()));
		assertPreviewsFitPages(doc);
		doc.getPDF().delete();
	}

	@Test
	public void unreadableFilesEndInIOExceptionOrOcrException() throws Exception {
		ImageInput input = tesseractInput();
		// The same plain text bytes are written under PDF, PNG and TIFF names.
		for (String name : new String[] { "broken.pdf", "broken.png", "broken.tif" }) {
			File bad = tmp.newFile(name);
			Files.write(bad.toPath(), "not a document".getBytes());
			Exception e = assertThrows(Exception.class, () -> input.apply(bad, newDocument()));
			// Either exception type is accepted for every extension.
			assertTrue(name + ": " + e, e instanceof IOException || e instanceof OcrException);
		}
		// A failed read saves no page.
		assertTrue(saved.isEmpty());
	}

	@Test
	public void abbyyConfigurationRefusesThroughItsImageInput() throws Exception {
		// Builds the input as ToolsInjector wires it when tools.ocr.service is abbyy.
		ImageInput input = Guice.createInjector(new ToolsInjector(Environment.simple(), ConfigFactory.parseString("tools.ocr.service = abbyy")))
				.getInstance(ImageInput.class);
		assertEquals(ImageInputAbbyyImpl.class, input.getClass());
		File png = tmp.newFile("page.png");
		ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", png);
		// Even a valid blank image is refused with an OcrException whose message names ABBYY.
		OcrException e = assertThrows(OcrException.class, () -> input.apply(png, newDocument()));
		assertTrue(e.getMessage(), e.getMessage().contains("ABBYY"));
	}
}
