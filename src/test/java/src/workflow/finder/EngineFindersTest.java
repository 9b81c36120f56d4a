package src.workflow.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static src.workflow.finder.Docs.doc;
import static src.workflow.finder.Docs.index;
import static src.workflow.finder.Docs.line;
import static src.workflow.finder.Docs.page;

import com.drarotro.easycapture.core.business.document.builder.DocIndexArticleLine;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.DocIndexScriptExtractor;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.ARuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.RuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.SearchConstraint;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodTransport;
import com.drarotro.easycapture.core.business.document.utils.TemplateFinder;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.template.GenericThirdPartTemplateDAO;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.keyword.TemplateKeyword;
import com.drarotro.easycapture.core.model.part.value.ValueInfo;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.transcod.TranscodValueService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.Application;
import src.workflow.finder.element.AOBElementToCombine;
import src.workflow.finder.element.OBElementToCombine;
import testsupport.TestApp;

/** The finders of the capture, with the template engine behind them, on documents made here. */
public class EngineFindersTest {

	private static Application app;

	@BeforeClass
	public static void start() {
		app = TestApp.start();
	}

	@AfterClass
	public static void stop() {
		TestApp.stop(app);
	}

	private static <T> T get(Class<T> type) {
		return app.injector().instanceOf(type);
	}

	private static Buyer buyer(String name, String address, String zip, String city) {
		Buyer b = new Buyer();
		b.setName(name);
		b.setAddress(address);
		b.setZipCode(zip);
		b.setCity(city);
		get(BuyerDAO.class).save(b);
		return b;
	}

	private static Template template(String parentID, DocIndexExtractor... extractors) {
		Template t = new Template();
		t.setParentID(parentID);
		t.setDocumentType("INVOICE");
		t.setExtractors(new ArrayList<>(Arrays.asList(extractors)));
		return t;
	}

	private static DocumentIndexInfo info(List<IndexInfo> infos, String id) {
		return infos.stream().map(DocumentIndexInfo.class::cast).filter(i -> i.getId().equals(id)).findFirst().orElse(null);
	}

	@Test
	public void buyerWithNameAndAddressOnPageOneIsChosen() {
		Buyer acme = buyer("ACME Industries", "12 rue des Lilas", "75011", "Paris");
		Buyer zenith = buyer("Zenith Logistique", "4 avenue Foch", "69002", "Lyon");
		Buyer boreal = buyer("Boreal", "8 quai du Port", "13002", "Marseille");
		RDocument doc = doc(page(1, line(100, 600, "FACTURE 2024-001"), line(200, 600, "ACME Industries"), line(230, 600, "12 rue des Lilas"),
				line(260, 600, "75011 Paris")), page(2, line(100, 50, "Zenith Logistique 4 avenue Foch 69002 Lyon")));
		DocumentBean bean = new DocumentBean();

		assertSame(acme, get(BuyerFinder.class).apply(doc, bean, Arrays.asList(zenith, acme, boreal)));
		assertSame(acme, bean.getBuyer());
	}

	@Test
	public void thirdPartIsRecognisedFromItsValues() {
		Buyer buyer = buyer("ACME Industries", null, null, null);
		DocumentType type = new DocumentType(null, "Invoice", "SUPPLIER", null, new ArrayList<>());
		get(DocumentTypeDAO.class).save(type);
		ThirdPartTemplate tpTemplate = new ThirdPartTemplate();
		tpTemplate.setThirdPartTypeID("SUPPLIER");
		tpTemplate.setExtractors(new ArrayList<>(List.of(index("VAT", DocIndexType.VARCHAR, "(FR\\d{11})", null))));
		get(GenericThirdPartTemplateDAO.class).save(tpTemplate);
		thirdPart(buyer, "Papeterie Martin", "FR99888777666");
		ThirdPart dupont = thirdPart(buyer, "Dupont Fournitures", "FR12345678901");
		RDocument doc = doc(page(1, line(100, 50, "Dupont Fournitures"), line(130, 50, "TVA : FR12345678901"), line(300, 600, "ACME Industries")));
		DocumentBean bean = new DocumentBean();
		bean.setDocumentType(type.getId());

		ThirdPart found = get(ThirdPartFinder.class).apply(doc, bean, buyer);

		assertEquals(dupont.getId(), found.getId());
		assertEquals(dupont.getId(), bean.getThirdPart().getId());
		assertEquals(List.of("FR12345678901"), bean.getDetectedThirdPart().getValues().stream().map(v -> v.getValue()).collect(Collectors.toList()));
	}

	private static ThirdPart thirdPart(Buyer buyer, String name, String vat) {
		ThirdPart tp = new ThirdPart("SUPPLIER");
		tp.setName(name);
		tp.setBuyerID(buyer.getId());
		tp.setValues(new ArrayList<>(List.of(new ValueInfo("VAT", vat, vat))));
		get(ThirdPartDAO.class).save(tp);
		return tp;
	}

	@Test
	public void regexAndZoneIndexesAreExtractedWithTheirValuesAndRectangles() {
		Template template = template("P-IDX", index("NUM", DocIndexType.VARCHAR, "(\\d{4}-\\d{3})", null, "Facture N°"),
				index("TOTAL", DocIndexType.DECIMAL, "(\\d+,\\d{2})", new Rectangle(50, 50, 100, 100)));
		RDocument doc = doc(page(1, line(100, 100, "Facture N° 2024-001"), line(800, 100, "Acompte 30,00"), line(1000, 600, "Total 120,00")));

		List<IndexInfo> infos = get(IndexesFinder.class).getIndexesWithoutRules(doc, template, new DocumentBean());

		DocumentIndexInfo num = info(infos, "NUM");
		assertEquals("2024-001", num.getValue().getText());
		assertEquals(new Rectangle(210, 100, 290, 120), num.getValue().getRectangle());
		assertEquals("Facture N°", num.getMarker().getText());
		DocumentIndexInfo total = info(infos, "TOTAL");
		assertEquals("120,00", total.getValue().getText());
		assertEquals(new Rectangle(660, 1000, 720, 1020), total.getValue().getRectangle());
	}

	@Test
	public void aRuleBetweenIndexesChoosesTheConsistentValues() {
		DocIndexExtractorImpl ttc = index("TTC", DocIndexType.DECIMAL, "TTC (\\d+,\\d{2})", null);
		ttc.setRuleIndexExpressionList(new ArrayList<ARuleIndexExpression>(List.of(new RuleIndexExpression(null, "{HT} + {TVA}", SearchConstraint.Strict))));
		Template template = template("P-RULE", index("HT", DocIndexType.DECIMAL, "HT (\\d+,\\d{2})", null),
				index("TVA", DocIndexType.DECIMAL, "TVA (\\d+,\\d{2})", null), ttc);
		RDocument doc = doc(page(1, line(200, 600, "Total TTC 999,00"), line(900, 600, "Total HT 100,00"), line(950, 600, "Total TVA 20,00"),
				line(1000, 600, "Total TTC 120,00")));

		List<IndexInfo> infos = new ArrayList<>(get(IndexesFinder.class).getOtherIndexeFromRestriction(doc, template, new DocumentBean()));

		assertEquals("120,00", info(infos, "TTC").getValue().getText());
		assertEquals("100,00", info(infos, "HT").getValue().getText());
	}

	@Test
	public void aRuleBetweenEarlierIndexesStillHoldsWhenAValueIsDeduced() {
		DocIndexExtractorImpl ttc = index("TTC", DocIndexType.DECIMAL, "x", null);
		ttc.setRuleIndexExpressionList(new ArrayList<ARuleIndexExpression>(List.of(new RuleIndexExpression(null, "{HT} + {TVA}", SearchConstraint.Strict))));
		DocIndexExtractorImpl tva = index("TVA", DocIndexType.DECIMAL, "x", null);
		tva.setRuleIndexExpressionList(new ArrayList<ARuleIndexExpression>(List.of(new RuleIndexExpression(null, "{HT} * 0.2", SearchConstraint.Strict))));
		List<AOBElementToCombine> elements = new ArrayList<>(List.of(new OBElementToCombine(ttc, new ArrayList<>()),
				new OBElementToCombine(index("HT", DocIndexType.DECIMAL, "x", null), List.of(found("HT", "100,00"))),
				new OBElementToCombine(tva, List.of(found("TVA", "20,00"), found("TVA", "30,00"))),
				new OBElementToCombine(index("NUM", DocIndexType.VARCHAR, "x", null), List.of(found("NUM", "A1"), found("NUM", "B2"), found("NUM", "C3")))));

		List<List<DocumentIndexInfo>> combinations = get(CombinationFinder.class).getCombination(elements, true, false);

		assertFalse(combinations.isEmpty());
		assertTrue(combinations.stream().flatMap(List::stream).noneMatch(i -> "TVA".equals(i.getId()) && "30,00".equals(i.getValue().getText())));
	}

	@Test
	public void articleLinesAreReadAcrossAPage() {
		DocIndexArticleLine lines = new DocIndexArticleLine();
		lines.setId("LINES");
		DocIndexExtractorImpl label = index("LABEL", DocIndexType.TEXT, "(.+)", new Rectangle(5, 20, 45, 60));
		lines.setDocIndexExtractors(new ArrayList<>(List.of(label, index("QTY", DocIndexType.DECIMAL, "(\\d+)", new Rectangle(45, 20, 55, 60)),
				index("PRICE", DocIndexType.DECIMAL, "(\\d+,\\d{2})", new Rectangle(55, 20, 70, 60)),
				index("AMOUNT", DocIndexType.DECIMAL, "(\\d+,\\d{2})", new Rectangle(70, 20, 90, 60)))));
		RDocument doc = doc(page(1, line(300, 100, "Désignation", 500, "Qté", 600, "PU", 750, "Montant"),
				line(400, 100, "Stylo bleu", 500, "2", 600, "1,50", 750, "3,00"), line(450, 100, "Cahier", 500, "3", 600, "4,00", 750, "12,00"),
				line(500, 100, "Agrafeuse", 500, "1", 600, "9,90", 750, "9,90"), line(1200, 600, "Total 24,90")));

		List<ArticleLineInfo> found = get(IndexesFinder.class).getArticleLines(doc, template("P-ART", lines), null, null);

		assertEquals(List.of("Stylo bleu|2|1.50|3.00", "Cahier|3|4.00|12.00", "Agrafeuse|1|9.90|9.90"), found.stream()
				.map(l -> String.join("|", text(l, "LABEL"), text(l, "QTY"), text(l, "PRICE"), text(l, "AMOUNT"))).collect(Collectors.toList()));
	}

	private static String text(ArticleLineInfo line, String id) {
		DocumentIndexInfo i = line.getIndexDocumentIndexInfoByID(id);
		return i == null ? null : i.getValue().getText();
	}

	@Test
	public void aTranscodedValueIsReplaced() {
		TranscodValueService transcod = get(TranscodValueService.class);
		transcod.updateTemplatesTranscodValues(new TranscodTransport[] {new TranscodTransport("Bureau Vallée", "BV-001")}, "P-TRANS", "SUPPLIER", true, true);
		Template template = template("P-TRANS", index("SUPPLIER", DocIndexType.VARCHAR, "Fournisseur : (.+)", null),
				index("REF", DocIndexType.VARCHAR, "Réf : (.+)", null));
		transcod.fillTranscodOnTemplate(template, TranscodValueService.APPLICATION_SOURCE, ATranscodValue.CONTEXT_SOURCE.APPLICATION);
		RDocument doc = doc(page(1, line(100, 100, "Fournisseur : Bureau Vallée"), line(150, 100, "Réf : Bureau Vallée")));

		List<IndexInfo> infos = get(IndexesFinder.class).getIndexesWithoutRules(doc, template, new DocumentBean());

		assertEquals("BV-001", info(infos, "SUPPLIER").getValue().getText());
		assertEquals("Bureau Vallée", info(infos, "REF").getValue().getText());
	}

	@Test
	public void aScriptedIndexIsComputed() {
		DocIndexScriptExtractor ttc = new DocIndexScriptExtractor();
		ttc.setId("TTC");
		ttc.setScript("Number(values.HT.replace(',', '.')) + Number(values.TVA.replace(',', '.'))");
		Template template = template("P-SCRIPT", index("HT", DocIndexType.DECIMAL, "x", null), index("TVA", DocIndexType.DECIMAL, "x", null), ttc);
		FlatDocumentIndexes flat = new FlatDocumentIndexes();
		flat.addAllInfos(List.of(found("HT", "100,00"), found("TVA", "20,50")));

		FlatDocumentIndexes result = get(ScriptedIndexesFinder.class).calculateScriptedIndexes(flat, template, new DocumentBean());

		assertEquals("120.5", result.getIndexInfoByID("TTC").getValue().getText());
	}

	private static DocumentIndexInfo found(String id, String text) {
		return new DocumentIndexInfo(id, id, DocIndexType.DECIMAL, 1, IndexInfoSource.DOCUMENT, null, new DetectionUnitSource(text));
	}

	@Test
	public void theTemplateWhoseKeywordsAreOnTheDocumentIsFoundAndNoneOtherwise() {
		Buyer buyer = buyer("ACME Industries", null, null, null);
		TemplateKeyword keyword = new TemplateKeyword();
		keyword.setTemplateID("P-EDF");
		keyword.setKeyword("Electricité de France");
		keyword.setZone(new Rectangle(0, 0, 50, 20));
		buyer.getKeywords().add(keyword);
		get(BuyerDAO.class).save(buyer);
		get(AssociatedTemplateService.class).createTemplate(buyer.getId(), template("P-EDF"), null);
		DocumentBean bean = new DocumentBean();
		bean.setBuyer(buyer);
		TemplateFinder finder = get(TemplateFinder.class);

		Template found = finder.apply(doc(page(1, line(100, 100, "Electricité de France"), line(400, 100, "Facture"))), bean);
		assertEquals("P-EDF", found.getParentID());
		assertEquals("INVOICE", found.getDocumentType());
		assertNull(finder.apply(doc(page(1, line(100, 100, "Gaz Naturel Distribution"), line(400, 100, "Facture"))), bean));
	}
}
