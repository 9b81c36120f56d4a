/*
 * Saves to the running application's stores everything the capture workflow needs for one invoice
 * layout, and draws test invoices. The constructor saves in turn a document type, a supplier
 * template reading a VAT number, the buyer with a keyword naming template P-INV, the template
 * under that buyer, and the supplier DUPONT whose VAT value matches a line of INVOICE; later saves
 * use ids the earlier ones produced. capture runs AppWorkflow on one file for this buyer, and pdf
 * and png draw the same lines as text or as pixels.
 */
package src.console;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.extractor.ElementExtractorRegex;
import com.drarotro.easycapture.core.business.document.builder.extractor.ZoneInfo;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.template.GenericThirdPartTemplateDAO;
import com.drarotro.easycapture.core.input.LocalFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.keyword.TemplateKeyword;
import com.drarotro.easycapture.core.model.part.value.ValueInfo;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import play.Application;

/**
 * A buyer whose invoices are recognised (template "P-INV" by its keyword, supplier DUPONT by its VAT number, indexes
 * NUM and TOTAL), and invoices drawn as PDF or image for the OCR.
 */
public final class CaptureFixture {

	/**
	 * Both the buyer's keyword and the template's parent id use it, and tests compare a captured
	 * bean's template id to it.
	 */
	public static final String TEMPLATE = "P-INV";
	/** The lines of an invoice; DUPONT's VAT number is on it. */
	public static final String[] INVOICE = {"ELECTRICITE DE FRANCE", "FACTURE 2024-001", "DUPONT FOURNITURES", "TVA FR12345678901",
			"ACME INDUSTRIES", "TOTAL 120,00"};

	/**
	 * Public so tests can compare stored beans with the ids these receive when saved.
	 */
	public final Buyer buyer;
	public final ThirdPart dupont;
	public final Template template;
	private final Application app;

	/** Stores the buyer (taking its documents from inFolder when given), its template, document type and supplier. */
	public CaptureFixture(Application app, String inFolder) throws Exception {
		this.app = app;
		// The type has no id until it is saved; the template reads it afterwards.
		DocumentType type = new DocumentType(null, "Invoice", "SUPPLIER", null, new ArrayList<>());
		get(DocumentTypeDAO.class).save(type);
		ThirdPartTemplate suppliers = new ThirdPartTemplate();
		suppliers.setThirdPartTypeID("SUPPLIER");
		// Captures "FR12345678901" from the INVOICE line "TVA FR12345678901".
		suppliers.setExtractors(new ArrayList<>(List.of(index("VAT", "(FR\\d{11})", false))));
		get(GenericThirdPartTemplateDAO.class).save(suppliers);

		buyer = new Buyer();
		buyer.setName("ACME INDUSTRIES");
		TemplateKeyword keyword = new TemplateKeyword();
		keyword.setTemplateID(TEMPLATE);
		keyword.setKeyword("ELECTRICITE DE FRANCE");
		keyword.setZone(new Rectangle(0, 0, 100, 40));
		buyer.getKeywords().add(keyword);
		// With no folder the buyer has no input way, and files are handed to capture directly.
		if (inFolder != null) {
			buyer.getInputWays().add(new LocalFolderInputWay(inFolder));
		}
		get(BuyerService.class).addEditBuyer(buyer, OBUser.getSystemUser());

		template = new Template();
		// The parent id, not the name EDF, ties the template to the keyword; buyer.getId() is set
		// by the addEditBuyer call above.
		template.setParentID(TEMPLATE);
		template.setName("EDF");
		template.setDocumentType(type.getId());
		// Traced on INVOICE: NUM captures "2024-001" from "FACTURE 2024-001" and TOTAL captures
		// "120,00" from "TOTAL 120,00"; both are mandatory.
		template.setExtractors(new ArrayList<>(List.of(index("NUM", "FACTURE (\\d{4}-\\d{3})", true), index("TOTAL", "TOTAL (\\d+,\\d{2})", true))));
		get(AssociatedTemplateService.class).createTemplate(buyer.getId(), template, null);

		dupont = new ThirdPart("SUPPLIER");
		dupont.setName("DUPONT FOURNITURES");
		dupont.setBuyerID(buyer.getId());
		// Stored under VAT, the same key the supplier template's extractor uses.
		dupont.setValues(new ArrayList<>(List.of(new ValueInfo("VAT", "FR12345678901", "FR12345678901"))));
		get(ThirdPartDAO.class).save(dupont);
	}

	/**
	 * The id doubles as the index name; every index is VARCHAR and read by regular expression with
	 * a null zone.
	 */
	private static DocIndexExtractorImpl index(String id, String regex, boolean mandatory) {
		DocIndexExtractorImpl e = new DocIndexExtractorImpl();
		e.setId(id);
		e.setDocIndexName(id);
		e.setDocIndexType(DocIndexType.VARCHAR);
		e.setIsMandatory(mandatory);
		e.setValueExtractor(new ElementExtractorRegex(regex, new ZoneInfo(null)));
		return e;
	}

	/** Waits (at most 90 s) for an asynchronous job to end. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 200 ms; the deadline is checked only after a false condition, so a condition
		// already true returns at once, and a timeout fails the test with an AssertionError.
		for (long end = System.currentTimeMillis() + 90_000; !condition.getAsBoolean(); Thread.sleep(200)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
		}
	}

	/**
	 * Each call asks the injector again, so nothing is cached here.
	 */
	public <T> T get(Class<T> type) {
		return app.injector().instanceOf(type);
	}

	/** Captures the file as the capture actor does, behind the licence counter. */
	public DocumentBean capture(File file) throws Exception {
		DocumentBean bean = new DocumentBean();
		bean.setFilename(file.getName());
		// The document number is taken from the DAO sequence before the workflow runs.
		bean.setDocumentNumber(get(DocumentBeanDao.class).getNextSequence());
		// The workflow answers a list of beans for the file; the first one is returned.
		return get(AppWorkflow.class).apply(file, Collections.singletonList(buyer), bean).get(0);
	}

	/** A PDF of A4 pages, each page a list of lines. */
	public static File pdf(File file, String[]... pages) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (String[] lines : pages) {
				// Each array is one A4 page.
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream out = new PDPageContentStream(doc, page)) {
					out.beginText();
					out.setFont(PDType1Font.HELVETICA, 20);
					// PDF coordinates start at the bottom left: text starts at x 60, y 780, and
					// each line sits 40 points lower, so INVOICE's six lines end at y 580.
					out.newLineAtOffset(60, 780);
					for (String line : lines) {
						out.showText(line);
						out.newLineAtOffset(0, -40);
					}
					out.endText();
				}
			}
			// The document is closed by try-with-resources after it is saved.
			doc.save(file);
		}
		return file;
	}

	/** A PNG of one A4 page at 150 dpi. */
	public static File png(File file, String... lines) throws Exception {
		// Lines are drawn at y 160 + 80 * i, so INVOICE's six lines sit from 160 to 560 pixels.
		BufferedImage image = new BufferedImage(1240, 1754, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 34));
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 120, 160 + 80 * i);
		}
		// Graphics are released before the image is written.
		g.dispose();
		ImageIO.write(image, "png", file);
		return file;
	}
}
