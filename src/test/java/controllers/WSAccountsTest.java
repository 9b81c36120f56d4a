/*
 * Drives the WSAccounts and WSAnalyticalBreakdown controllers inside one Play application started
 * for the whole class in ACCOUNTING mode, with the system user attached to every request. Tests
 * cover importing a chart of accounts, generating entries from a document's index values,
 * exporting bundles through the seeded CSV template, a Mustache script and a client-written Sage
 * template, and the 400 replies for missing fields. Each test creates its own buyer, so
 * buyer-scoped data does not mix; the export test ends by making the CSV template the default
 * again. Request bodies are mostly single-quoted JSON that json() converts.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.AccountEntryService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateDao;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import akka.stream.Materializer;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import models.request.OBObjectID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.Application;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import testsupport.TestApp;

/**
 * The chart of accounts, entries, bundles and analytical breakdown through WSAccounts and WSAnalyticalBreakdown, with
 * the user already on the request, in ACCOUNTING mode (the default import and export templates are seeded).
 */
public class WSAccountsTest {

	private static final OBUser USER = OBUser.getSystemUser();
	private static Application app;
	private static WSAccounts ws;

	@BeforeClass
	public static void start() {
		// Starts the application once with the mode override; stop() shuts it down after the last
		// test.
		app = TestApp.start(Map.of("app.application.mode", "ACCOUNTING"));
		ws = app.injector().instanceOf(WSAccounts.class);
	}

	@AfterClass
	public static void stop() {
		TestApp.stop(app);
	}

	private static <T> T get(Class<T> type) {
		return app.injector().instanceOf(type);
	}

	/**
	 * Strings are parsed as JSON after swapping single for double quotes; anything else is
	 * serialised with Json.toJson. The body goes in a POST with USER attached.
	 */
	private static Http.Request json(Object body) {
		JsonNode node = body instanceof String ? Json.parse(((String) body).replace('\'', '"')) : Json.toJson(body);
		return TestApp.as(USER, fakeRequest("POST", "/").bodyJson(node));
	}

	private static JsonNode body(Result result) {
		// Any status other than 200 fails with the response text as the message, before the body
		// is parsed.
		assertEquals(contentAsString(result), 200, result.status());
		return Json.parse(contentAsString(result));
	}

	private static List<String> values(JsonNode nodes, String field) {
		List<String> values = new ArrayList<>();
		nodes.forEach(n -> values.add(n.get(field).asText()));
		return values;
	}

	private static Buyer buyer(String name) {
		Buyer buyer = new Buyer();
		buyer.setName(name);
		buyer.addLedger(new Ledger("Purchases", "ACH", "LT1"));
		// Every buyer gets ledger ACH, whose LT1 value the invoice DocumentType also carries, and
		// one financial period; calendar months count from zero, so 0 and 11 are the first and
		// last months.
		buyer.addFinancialPeriod(new FinancialPeriod(new GregorianCalendar(2024, 0, 1).getTime(), new GregorianCalendar(2024, 11, 31).getTime()));
		get(BuyerDAO.class).save(buyer);
		return buyer;
	}

	/** Posts the accounts as the client does once it has read them with an import template. */
	private static String editAccounts(boolean changeAccountIfExist, String... accounts) {
		// createNewSupliers is always true here, so personal accounts create their third parts.
		return contentAsString(ws.editAccounts(json("{'createNewSupliers': true, 'changeAccountIfExist': " + changeAccountIfExist + ", 'accounts': ["
				+ String.join(",", accounts) + "]}")));
	}

	private static String account(String buyer, String number, String label, String genericAccountNumber) {
		// genericAccountNumber is left out when null; with it, the account is personal under that
		// collective account.
		return "{'buyerID': '" + buyer + "', 'accountNumber': '" + number + "', 'label': '" + label + "'"
				+ (genericAccountNumber == null ? "" : ", 'genericAccountNumber': '" + genericAccountNumber + "'") + "}";
	}

	@Test
	public void importTemplatesAreKeptAndPostedAccountsArePagedAndFoundByAutocomplete() {
		String buyer = buyer("Importer").getId();
		// The seeded CSV template is the one used; a saved template belongs to its buyer.
		assertEquals("AccountsTemplateImportTxtCSV", body(ws.getDefaultImportTemplates()).get("@type").asText());
		assertEquals(1, body(ws.getImportTemplates("AccountsTemplateImportXML")).size());
		// The reply body is the new template's id as plain text.
		String id = contentAsString(ws.editImportTemplates(json("{'buyerID': '" + buyer + "', 'templateImport': {'@type': 'AccountsTemplateImportBDDSQL',"
				+ " 'jdbcUrl': 'jdbc:postgresql://localhost/erp', 'query': 'SELECT NUM, NAME FROM CHART', 'mapping': {'accountNumber': 'NUM', 'label': 'NAME'}}}")));
		assertEquals(buyer, body(ws.getImportTemplateById(id)).get("buyerID").asText());

		// Three personal accounts share collective 401000, while 606100 and 445660 have no generic
		// account.
		editAccounts(false, account(buyer, "606100", "Supplies; small", null), account(buyer, "401DUP", "Dupont", "401000"),
				account(buyer, "401MAR", "Martin", "401000"), account(buyer, "445660", "VAT", null), account(buyer, "401SAG", "Sagem", "401000"));
		// An existing number keeps its label unless the client may change it.
		editAccounts(false, account(buyer, "622000", "Fees", null), account(buyer, "606100", "Supplies renamed", null));
		// With changeAccountIfExist false the new 622000 is added but 606100 keeps its first
		// label; passing true lets the label change.
		assertEquals("Supplies; small", body(ws.getAccount(buyer, "606100", "_")).get("label").asText());
		editAccounts(true, account(buyer, "606100", "Supplies renamed", null));
		assertEquals("Supplies renamed", body(ws.getAccount(buyer, "606100", "_")).get("label").asText());

		Http.Request asUser = TestApp.as(USER, fakeRequest("GET", "/"));
		// "_" leaves a parameter unset and the list is sorted by number; with "2" and "1" the
		// result is the third and fourth accounts, 401SAG and 445660, a second page of two.
		assertEquals(List.of("401DUP", "401MAR", "401SAG", "445660", "606100", "622000"), values(body(ws.getAccounts(asUser, buyer, "_", "_")), "accountNumber"));
		assertEquals(List.of("401SAG", "445660"), values(body(ws.getAccounts(asUser, buyer, "2", "1")), "accountNumber"));
		// START_WITH matches a number prefix; CONTAINS matches inside the label, so "art" finds
		// Martin.
		assertEquals(List.of("401DUP", "401MAR", "401SAG"), values(body(ws.getAccountAutocomplete(buyer, "401", "_", "START_WITH", "_", "_")), "accountNumber"));
		assertEquals(List.of("401MAR"), values(body(ws.getAccountAutocomplete(buyer, "art", "_", "CONTAINS", "_", "_")), "accountNumber"));
		// The generic number given must match: 401DUP is found with 401000, while "_" gives status
		// 500.
		assertEquals("401000", body(ws.getAccount(buyer, "401DUP", "401000")).get("genericAccountNumber").asText());
		assertEquals(500, ws.getAccount(buyer, "401DUP", "_").status());

		// Personal accounts bring their third parts (created here), collective accounts come into the chart on refresh.
		ThirdPartService thirdParts = get(ThirdPartService.class);
		// The personal account 401MAR brought a third part named after its label.
		assertEquals("Martin", thirdParts.getThirdPartByBuyerIdAndCorporateAccountNumber(buyer, "401MAR").getName());
		// The collective 401000 is listed from the personal accounts but has no stored id until
		// refreshCollectiveAccount adds it to the chart.
		JsonNode collectives = body(ws.getCollectivesAccounts(buyer));
		assertEquals(List.of("401000"), values(collectives, "accountNumber"));
		assertTrue(collectives.get(0).get("id").isNull());
		ws.refreshCollectiveAccount(buyer);
		assertNotNull(body(ws.getAccount(buyer, "401000", "_")).get("id"));
		// Deleting the chart empties it and puts the linked third parts in STANDBY rather than
		// removing them.
		assertEquals(200, ws.deleteAccounts(asUser, buyer).status());
		assertEquals(0, body(ws.getAccounts(asUser, buyer, "_", "_")).size());
		assertEquals(AThirdPart.STATUS_CORPORATE.STANDBY, thirdParts.getThirdPartByBuyerIdAndCorporateAccountNumber(buyer, "401DUP").getStatus());
	}

	@Test
	public void entriesOfAValidatedDocumentHaveItsVatLinesAndTheBuyersBreakdown() {
		Buyer buyer = buyer("Generator");
		// The entry generated below lands on ACH, the buyer ledger that also carries LT1.
		DocumentType invoice = new DocumentType(null, "Invoice", null, "LT1", new ArrayList<>());
		get(DocumentTypeDAO.class).save(invoice);
		Template template = new Template();
		template.setDocumentType(invoice.getId());
		get(TemplateDao.class).save(template);
		// Dupont is linked to 401DUP, so the supplier line uses that personal account.
		ThirdPart dupont = new ThirdPart();
		dupont.setName("Dupont");
		dupont.setBuyerID(buyer.getId());
		dupont.setCorporateNumber("401DUP");
		get(ThirdPartDAO.class).save(dupont);
		// Registers 401DUP under collective 401000 with createNewSupliers false, since Dupont
		// already exists.
		ws.editAccounts(json("{'createNewSupliers': false, 'changeAccountIfExist': true, 'accounts': [{'buyerID': '" + buyer.getId()
				+ "', 'accountNumber': '401DUP', 'label': 'Dupont', 'genericAccountNumber': '401000'}]}"));
		// Invoices give their amount excluding tax in the HT index; the amount including tax is then computed.
		String conf = contentAsString(ws.editAccountingConfiguration(json("{'labelFormat': '{THIRDPART} {INDEX}', 'accountingTypeConfigs': [{'documentType': '"
				+ invoice.getId() + "', 'entryIndexes': {'TOTAL_EXCL_TAX': 'HT'}}]}")));
		// editAccountingConfiguration replies with the saved configuration's id, the same one
		// getAccountingConfiguration returns.
		assertEquals(conf, body(ws.getAccountingConfiguration()).get("id").asText());

		WSAnalyticalBreakdown breakdowns = get(WSAnalyticalBreakdown.class);
		OBObjectID buyerId = new OBObjectID().bind("buyerId", buyer.getId());
		// Plan P1 is mandatory and splits class 6 accounts 60/40 between Paris and Lyon.
		assertEquals("OK", contentAsString(breakdowns.addAnalyticalBreakdownPartToBuyer(json("{'planCode': 'P1', 'planName': 'Sites', 'ventilationClass': '6',"
				+ " 'mandatory': true, 'section': [{'code': 'S1', 'name': 'Paris'}, {'code': 'S2', 'name': 'Lyon'}], 'ventilateGrid': {'@type':"
				+ " 'PercentVentilateGrid', 'code': 'G1', 'shares': [{'sectionCode': 'S1', 'value': 60}, {'sectionCode': 'S2', 'value': 40}]}}"), buyerId)));
		assertEquals("Sites", body(breakdowns.getAnalyticalBreakdown(json("{}"), buyerId)).at("/plans/0/name").asText());

		// Index values for one invoice: HT 200.00 and two VAT units, 20.00 at 20% and 5,50 at
		// 5.5%; the comma decimal is read as 5.5.
		String infos = "'infos': [" + index("DATE", 1, "15/03/2024") + "," + index("PIECE_NUMBER", 1, "F-42") + "," + index("HT", 1, "200.00")
				+ "," + index("VAT", 1, "20.00") + "," + index("VAT_RATE", 1, "20") + "," + index("VAT", 2, "5,50") + "," + index("VAT_RATE", 2, "5.5")
				+ "], 'buyerID': '" + buyer.getId() + "', 'thirdPartID': '" + dupont.getId() + "', 'parentTemplateID': '"
				+ template.getId() + "'";
		JsonNode entries = body(ws.generateAccountEntry(json("{'idDocument': 'D1', " + infos
				+ ", 'templateAEParts': [{'id': 'T1', 'accountNumber': '606100', 'vatAccountNumber': '445660'}]}")));
		assertEquals(1, entries.size());
		AccountEntry entry = Json.fromJson(entries.get(0), AccountEntry.class);
		assertTrue("a generated entry is new, so validating the document saves it", entry.hasChecksumModification());
		assertEquals("ACH", entry.getLedger().getCode());
		assertNotNull(entry.getFinancialPeriod());
		assertEquals("F-42", entry.getPieceNumber());
		List<AccountEntryLine> lines = entry.getLines();
		// One entry: the supplier credit 225.5 = 200 + 20 + 5.5 on 401000 with 401DUP, the expense
		// debit 200 on 606100, and one VAT debit per unit on 445660.
		assertEquals(List.of("401000 401DUP 0.0 225.5", "606100 null 200.0 0.0", "445660 null 20.0 0.0", "445660 null 5.5 0.0"),
				lines.stream().map(l -> l.getAccountNumber() + " " + l.getPersonalAccountNumber() + " " + l.getDebit() + " " + l.getCredit()).toList());
		// Only the VAT lines carry a rate.
		assertEquals(List.of(0.0, 0.0, 20.0, 5.5), lines.stream().map(AccountEntryLine::getVatRate).toList());
		// The label follows "{THIRDPART} {INDEX}", giving Dupont and the piece number F-42.
		assertEquals("Dupont F-42", lines.get(0).getLabel());
		// The expense line is in class 6, so the 60/40 grid splits its 200 into 120 and 80.
		assertEquals(List.of("S1 Paris 120.0", "S2 Lyon 80.0"),
				lines.get(1).getVentilations().stream().map(v -> v.getSectionCode() + " " + v.getSectionName() + " " + v.getAmount()).toList());
		assertEquals(1, get(AccountEntryService.class).filterValidAccountEntry(List.of(entry), buyer).size());

		// With F-43 as the current PIECE_NUMBER index, the label is rebuilt as Dupont F-43.
		assertEquals("Dupont F-43", contentAsString(ws.getLabelFromFormat(json("{'idDocument': 'D1', " + infos + ", 'currentIndex': "
				+ index("PIECE_NUMBER", 1, "F-43") + ", 'includeArticle': false, 'dateStartPeriodDivision': 0, 'dateEndPeriodDivision': 0,"
				+ " 'idGenerationDivision': 0, 'isDiscountRateGeneration': false, 'ledger': {'code': 'ACH'}}"))));
		// A 622000 line with debit 50 gets the same grid applied: 60% of 50 is 30.
		JsonNode line = body(ws.autoApplyAnalyticalBreakDown(json("{" + infos + ", 'accountEntryLine': {'accountNumber': '622000', 'debit': 50}}")));
		assertEquals(30.0, line.at("/ventilations/0/amount").asDouble(), 0);
		assertEquals("1", contentAsString(breakdowns.removeBuyerAnalyticalBreakdown(json("{}"), buyerId)));
	}

	private static String content(Result result) {
		// The Materializer overload reads bodies that are streamed, such as the export results.
		return contentAsString(result, get(Materializer.class));
	}

	/**
	 * Builds a DocumentIndexInfo; the unit number separates repeated indexes such as the two VAT
	 * values.
	 */
	private static String index(String id, int unit, String value) {
		return "{'@type': 'DocumentIndexInfo', 'id': '" + id + "', 'idUnit': " + unit + ", 'value': {'text': '" + value + "'}}";
	}

	/**
	 * Saves a two-line entry: a debit on the given account whose label holds double quotes, and an
	 * equal credit to 401000 with personal account 401DUP.
	 */
	private static AccountEntry savedEntry(Buyer buyer, String account, double amount) {
		AccountEntry entry = new AccountEntry();
		entry.setBuyerID(buyer.getId());
		entry.setLedger(buyer.getLedgers().get(0));
		entry.setFinancialPeriod(buyer.getFinancialPeriods().get(0));
		entry.setEntryDate(new GregorianCalendar(2024, 2, 15).getTime());
		AccountEntryLine debit = new AccountEntryLine();
		debit.setAccountNumber(account);
		debit.setLabel("Label \"A\"");
		debit.setDebit(amount);
		AccountEntryLine credit = new AccountEntryLine();
		credit.setAccountNumber("401000");
		credit.setPersonalAccountNumber("401DUP");
		credit.setCredit(amount);
		entry.setLines(new ArrayList<>(List.of(debit, credit)));
		get(AccountEntryService.class).saveAccountsEntries(USER, entry);
		return entry;
	}

	/** Exports the buyer's current bundle, pieces numbered from 7. */
	private static Result export(Buyer buyer) throws Exception {
		// Exactly one current bundle is expected for the buyer; it is sent back with first piece
		// number 7 and file name out.
		JsonNode current = body(ws.getCurrentBundle(json("{'buyer': '" + buyer.getId() + "', 'financial': null, 'ledger': null}")));
		assertEquals(1, current.size());
		ObjectNode request = Json.newObject().put("nbStartPiece", 7).put("fileName", "out");
		request.set("bundle", current.get(0));
		return ws.exportBundle(json(request));
	}

	private static void useExportTemplate(String type) {
		// Makes the first template of the given kind the default; the reply echoes its id.
		String id = body(ws.getExportTemplates(type)).get(0).get("id").asText();
		assertEquals(id, contentAsString(ws.changeExportTemplateDefault(json("{'id': '" + id + "'}"))));
	}

	@Test
	public void bundlesAreExportedToCsvThroughMustacheOrByTheClientAndMarkedExported() throws Exception {
		Buyer buyer = buyer("Exporter");
		// Two entries, of 100 and 12.5, are pending export.
		savedEntry(buyer, "606100", 100);
		savedEntry(buyer, "622000", 12.5);
		assertEquals("2", contentAsString(ws.getNbUnexportedEntriesFromBuyer(new OBObjectID().bind("buyerId", buyer.getId()))));

		// The seeded CSV template is used.
		Result csv = export(buyer);
		assertEquals(200, csv.status());
		assertEquals("out.csv", csv.header("fileName").orElse(null));
		// Semicolon separators, CRLF line ends, quoted text with doubled inner quotes, comma
		// decimals, and one piece number per entry counting from 7.
		assertEquals(List.of("\"Ledger\";\"Date\";\"Piece\";\"Account\";\"Personal account\";\"Label\";\"Debit\";\"Credit\"",
				"\"ACH\";15/03/2024;7;\"606100\";;\"Label \"\"A\"\"\";100,00;0,00", "\"ACH\";15/03/2024;7;\"401000\";\"401DUP\";;0,00;100,00",
				"\"ACH\";15/03/2024;8;\"622000\";;\"Label \"\"A\"\"\";12,50;0,00", "\"ACH\";15/03/2024;8;\"401000\";\"401DUP\";;0,00;12,50"),
				List.of(content(csv).split("\r\n")));
		// The response headers carry the bundle id; that bundle is then EXPORTED and no entry is
		// left unexported.
		String bundleId = csv.header("BundleID").orElseThrow();
		JsonNode bundles = body(ws.getBundles(json("{'page': '0', 'limit': '10', 'buyer': '" + buyer.getId() + "'}")));
		assertEquals(List.of(bundleId), values(bundles, "id"));
		assertEquals("EXPORTED", bundles.get(0).get("state").asText());
		assertEquals(0, get(AccountEntryService.class).getNbUnexportedEntriesByBuyer(new org.bson.types.ObjectId(buyer.getId())));

		// A script template renders the rows with Mustache.
		String script = contentAsString(ws.editExportTemplate(json("{'buyerID': '" + buyer.getId() + "', 'templateExport': {'@type':"
				+ " 'AccountingExportTemplateScript', 'name': 'Lines', 'used': true, 'decimalSeparator': '.', 'script':"
				+ " '{{#entries}}{{PIECE_NUMBER_ENTRY_VARIABLE}} {{LEDGER_CODE}}:{{#lines}} {{PERSONALACCOUNT_OR_ACCOUNT_VARIABLE}}={{DEBIT_OR_CREDIT_VARIABLE}}"
				+ "{{DEBIT_VARIABLE}}{{/lines}};{{/entries}}'}}")));
		// A template saved with used true becomes the default.
		assertEquals(script, body(ws.getDefaultExportTemplate()).get("id").asText());
		savedEntry(buyer, "606100", 40);
		// Only the newly saved 40 entry is exported, again as piece 7; the script prints D or C
		// and then the debit, so the credit line shows C0.00.
		assertEquals("7 ACH: 606100=D40.00 401DUP=C0.00;", content(export(buyer)));

		// Sage kinds are written by the client, which reports the result: a failure gives the entries back.
		useExportTemplate("AccountingExportTemplateSageOM");
		savedEntry(buyer, "622000", 5);
		// The Sage bundle comes back as JSON in state IN_PROGRESS; after exportBundleFailed a new
		// export is made again, and exportBundleSuccess marks it EXPORTED.
		JsonNode handed = body(export(buyer));
		assertEquals("IN_PROGRESS", handed.get("state").asText());
		assertEquals(200, ws.exportBundleFailed(json("{'bundleID': '" + handed.get("id").asText() + "'}")).status());
		JsonNode retried = body(export(buyer));
		assertEquals(200, ws.exportBundleSuccess(json("{'bundleID': '" + retried.get("id").asText() + "'}")).status());
		assertEquals(List.of("EXPORTED"), values(body(ws.getBundles(json("{'page': '0', 'limit': '1', 'buyer': '" + buyer.getId() + "'}"))), "state"));
		// getNbUnexportedEntries maps each buyer id to its count.
		assertEquals(0, body(ws.getNbUnexportedEntries()).path(buyer.getId()).asInt());
		// Puts the CSV template back as the default.
		useExportTemplate("AccountingExportTemplateTxtCSV");
	}

	@Test
	public void anEmptyOrMissingFieldGivesTheControllersBadRequest() throws Exception {
		// An empty buyerID counts as missing, and the reply names the field.
		Result emptyBuyer = ws.editImportTemplates(json("{'templateImport': {'@type': 'AccountsTemplateImportSageOM'}, 'buyerID': ''}"));
		assertEquals(400, emptyBuyer.status());
		assertEquals("Missing parameter [buyerID]", contentAsString(emptyBuyer));
		// An explicit null is treated like a missing field.
		Result nullDocument = ws.generateAccountEntry(json("{'idDocument': null, 'infos': [], 'buyerID': 'b', 'thirdPartID': 't',"
				+ " 'parentTemplateID': 'p', 'templateAEParts': []}"));
		assertEquals(400, nullDocument.status());
		assertEquals("Missing parameter [idDocument]", contentAsString(nullDocument));
		// With an empty body the reply names idsNode.
		Result noIds = ws.deleteAccountEntries(json("{}"));
		assertEquals(400, noIds.status());
		assertEquals("Missing parameter [idsNode]", contentAsString(noIds));
		// A null buyer is named in the reply text.
		assertTrue(contentAsString(ws.getBundles(json("{'page': '0', 'limit': '1', 'buyer': null}"))).contains("[buyer]"));
	}
}
