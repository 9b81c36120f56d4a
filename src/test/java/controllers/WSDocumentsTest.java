/*
 * Drives the document, invoice and capture controllers of one started test application, calling
 * their methods directly with fake requests that already carry a user. Most tests first capture a
 * generated PDF through the capture fixture. They then check status codes, JSON bodies and the
 * document bean read back from its DAO. The application, the fixture, the input folder under the
 * class-wide temporary folder and both controller instances are created once in start, so every
 * test depends on start having run. Output, reinterpretation and error reprocessing finish in the
 * background, so those tests poll with waitFor instead of checking right after the call.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsBytes;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;
import static src.console.CaptureFixture.waitFor;

import com.drarotro.common.SharedVariables;
import com.drarotro.common.OBContext;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.logs.LogDAO;
import com.drarotro.easycapture.core.input.LocalFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.licence.ClientRegistred;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.observices.DocumentAbsorptionService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import akka.stream.Materializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import play.Application;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import src.console.CaptureFixture;
import testsupport.TestApp;

/** A captured document through the controllers, behind the licence gate: the users are already on the requests. */
public class WSDocumentsTest {

	/**
	 * As a class rule the temporary folder exists before start runs and is removed only after
	 * stop, so the input folder and the captured PDFs outlive every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Application app;
	private static CaptureFixture fixture;
	private static WSDocuments docs;
	private static WSInvoices invoices;
	private static File in;
	/**
	 * Two users with distinct logins and ids, so a lock taken by one can be seen to block the
	 * other.
	 */
	private static final OBUser ALICE = user("alice");
	private static final OBUser BOB = user("bob");

	/**
	 * Sets the given login and a freshly generated hex ObjectId on the user returned by
	 * getSystemUser.
	 */
	private static OBUser user(String login) {
		OBUser user = OBUser.getSystemUser();
		user.setLogin(login);
		user.setId(new ObjectId().toHexString());
		return user;
	}

	@BeforeClass
	public static void start() throws Exception {
		// Output is set to FOLDER; the validation test later reads its PDF and XML from a relative
		// output folder.
		app = TestApp.start(Map.of("tools.output", List.of("FOLDER")));
		in = tmp.newFolder("in");
		fixture = new CaptureFixture(app, in.getAbsolutePath());
		docs = app.injector().instanceOf(WSDocuments.class);
		invoices = app.injector().instanceOf(WSInvoices.class);
	}

	@AfterClass
	public static void stop() {
		TestApp.stop(app);
	}

	/**
	 * Lets JSON be written with single quotes inside Java strings, because every quote is turned
	 * into a double quote: {'a': 'b'} becomes {"a": "b"}. A value can therefore never contain an
	 * apostrophe.
	 */
	private static Http.Request json(OBUser user, String json) {
		return TestApp.as(user, fakeRequest("PUT", "/").bodyJson(Json.parse(json.replace('\'', '"'))));
	}

	/**
	 * Passes the response text as the failure message, so a refused call shows the server's error
	 * instead of a later JSON parse failure.
	 */
	private static JsonNode body(Result result) {
		assertEquals(contentAsString(result), 200, result.status());
		return Json.parse(contentAsString(result));
	}

	/**
	 * Each array is one page's lines of text. Each call writes to a new temporary file name, so
	 * repeated captures never overwrite one another, and returns the captured bean's id.
	 */
	private static String capture(String[]... pages) throws Exception {
		return fixture.capture(CaptureFixture.pdf(File.createTempFile("invoice", ".pdf", tmp.getRoot()), pages)).getId();
	}

	/**
	 * The body is streamed, so it is collected with the application's Materializer after the 200
	 * check.
	 */
	private static byte[] bytes(Result result) {
		assertEquals(200, result.status());
		return contentAsBytes(result, app.injector().instanceOf(Materializer.class)).toArray();
	}

	private static DocumentBean stored(String id) {
		return fixture.get(DocumentBeanDao.class).getById(id);
	}

	/**
	 * Keeps the order of the "id" values as returned, which the duplicate test compares as a list.
	 */
	private static List<String> ids(JsonNode infos) {
		List<String> ids = new ArrayList<>();
		infos.forEach(i -> ids.add(i.get("id").asText()));
		return ids;
	}

	@Test
	public void theWorkListListsCountsAndOpensTheCapturedDocument() throws Exception {
		String id = capture(CaptureFixture.INVOICE);
		// The CAPTURE work list must contain the new document, and countDocuments must equal the
		// number of entries returned in the 100-wide page.
		JsonNode list = body(invoices.listFiltredDocuments(TestApp.as(ALICE, fakeRequest()), "100", "0", "_", "_", "_", "CAPTURE", "_"));
		assertTrue(ids(list.get("documentInformations")).contains(id));
		assertEquals(list.get("documentInformations").size(), list.get("countDocuments").asInt());
		// The same listing for DMS is refused with 403 for this user.
		assertEquals(403, invoices.listFiltredDocuments(TestApp.as(ALICE, fakeRequest()), "100", "0", "_", "_", "_", "DMS", "_").status());

		JsonNode doc = body(invoices.getDocument(TestApp.as(ALICE, fakeRequest()), id));
		assertEquals(id, doc.get("Id").asText());
		assertEquals("WORKFLOW_DONE", doc.get("state").asText());
		assertEquals(CaptureFixture.TEMPLATE, doc.get("template").get("parentID").asText());
		assertEquals("DUPONT FOURNITURES", doc.get("thirdPart").get("name").asText());
		assertEquals("ACME INDUSTRIES", doc.get("buyer").get("name").asText());
	}

	@Test
	public void aDocumentIsLockedSavedValidatedAndSentToTheOutputFolder() throws Exception {
		String id = capture(CaptureFixture.INVOICE);
		// The placeholder takes the console id. With force false an existing lock is reported
		// instead of taken over, which is why Bob gets LOCK_FOUND after Alice.
		String lock = "{'user': '%s', 'idBeans': ['" + id + "'], 'force': false}";
		assertEquals("SUCCESS", body(invoices.lockDocument(json(ALICE, String.format(lock, "console-a")), "LOCK")).get("status").asText());
		assertEquals("LOCK_FOUND", body(invoices.lockDocument(json(BOB, String.format(lock, "console-b")), "LOCK")).get("status").asText());
		// Bob may not unlock a document that Alice's console holds.
		assertEquals(403, invoices.lockDocument(json(BOB, String.format(lock, "console-b")), "UNLOCK").status());

		// The save payload is rebuilt from the stored indexes, the fixture template, the supplier
		// and the buyer, so it carries the values the capture produced.
		DocumentBean bean = stored(id);
		ObjectNode data = Json.newObject();
		data.set("template", Json.toJson(fixture.template));
		data.set("flatDocumentIndexes", Json.toJson(bean.getFlatDocumentIndexes()));
		data.set("thirdPart", Json.newObject().put("id", fixture.dupont.getId()));
		data.put("idBuyer", fixture.buyer.getId());
		// With validDocument false the call only saves: the bean must be saved and stay locked.
		ObjectNode save = Json.newObject().put("validDocument", false);
		save.set("data", data);
		assertEquals("OK", contentAsString(invoices.valide(TestApp.as(ALICE, fakeRequest("POST", "/").bodyJson(save)), id)));
		assertTrue(stored(id).isSaved());
		assertTrue(stored(id).isLocked());

		// Output files are named after the bean id in a relative output folder. The finally block
		// removes them, and the folder delete succeeds only once it is empty.
		File pdf = new File("output/" + id + ".pdf");
		File xml = new File("output/" + id + ".xml");
		try {
			// The same payload with validDocument true validates, and output happens in the
			// background, hence the wait for DOCUMENT_FINAL before the lock and send checks.
			save.put("validDocument", true);
			assertEquals("OK", contentAsString(invoices.valide(TestApp.as(ALICE, fakeRequest("POST", "/").bodyJson(save)), id)));
			waitFor("the output", () -> stored(id).getState() == DocumentState.DOCUMENT_FINAL);
			assertFalse(stored(id).isLocked());
			assertTrue(stored(id).getDocumentOutputs().isSentSuccess());
			try (PDDocument sent = PDDocument.load(pdf)) {
				assertEquals(1, sent.getNumberOfPages());
			}
			String written = Files.readString(xml.toPath());
			// The XML must hold the bean id, the invoice number 2024-001 and the supplier name.
			assertTrue(written, written.contains("Id=\"" + id + "\"") && written.contains("Value=\"2024-001\"") && written.contains("DUPONT FOURNITURES"));
			// [^>]* keeps the match inside one Field tag, so the Type and Value attributes are
			// checked on the DOCUMENT_TEMPLATE field whatever the attribute order.
			Matcher template = Pattern.compile("<Field[^>]*Name=\"DOCUMENT_TEMPLATE\"[^>]*>").matcher(written);
			assertTrue(written, template.find() && template.group().contains("Type=\"0\"") && template.group().contains("Value=\"EDF\""));
			// After output, no image is stored any longer for page 0 of the file.
			assertNull(fixture.get(DocumentImageDao.class).getById(stored(id).getFileId(), 0));
		} finally {
			FileUtils.deleteQuietly(pdf);
			FileUtils.deleteQuietly(xml);
			new File("output").delete();
		}
	}

	@Test
	public void entriesAreValidatedForADocumentWithoutBuyerOrThirdPart() throws Exception {
		String id = capture(CaptureFixture.INVOICE);
		Template entries = new Template();
		entries.setName("Entries");
		entries.setDocumentType("ENTRIES");
		entries.setAccountingEnable(true);
		fixture.get(TemplateLoader.class).createIndexTemplate(entries);
		ObjectNode data = Json.newObject().put("saveTemplateAccountEntry", true);
		data.set("template", Json.toJson(entries));
		// One balanced entry: debit 100 on 601 against credit 100 on 401. The newest stored entry
		// for the document must carry a checksum.
		data.set("validAccountEntries", Json.parse(("[{'documentBeanId': '" + id + "', 'ledger': {'code': 'ACH'}, 'financialPeriod': {}, 'lines': ["
				+ "{'type': 'GENERAL', 'accountNumber': '601', 'debit': 100}, {'type': 'THIRDPART', 'accountNumber': '401', 'credit': 100}]}]").replace('\'', '"')));
		ObjectNode validate = Json.newObject().put("validDocument", true);
		validate.set("data", data);
		assertEquals("OK", contentAsString(invoices.valide(TestApp.as(ALICE, fakeRequest("POST", "/").bodyJson(validate)), id)));
		assertNotNull(fixture.get(AccountEntryDAO.class).getLastFromDocumentBean(id).iterator().next().getChecksum());
	}

	@Test
	public void aDocumentOneClickLeavesToFinishByHandOpensForItsUserOnly() throws Exception {
		// The first line differs from the fixture invoice's first line. One-click validation does
		// not finish this document and leaves it locked.
		String id = capture(new String[] {"ELECTRICITE DE FRANCE", "FACTURE 2024-009", "TVA FR12345678901", "ACME INDUSTRIES"});
		body(docs.validateOneClicDocuments(json(ALICE, "{'idBeans': ['" + id + "']}")));
		assertTrue(stored(id).isLocked());
		String lock = "{'user': '%s', 'idBeans': ['" + id + "'], 'force': false}";
		// Bob is still blocked, while Alice, the user the one-click run left it to, can lock it
		// for her console-a, which becomes the editing id.
		assertEquals("LOCK_FOUND", body(invoices.lockDocument(json(BOB, String.format(lock, "console-b")), "LOCK")).get("status").asText());
		assertEquals("SUCCESS", body(invoices.lockDocument(json(ALICE, String.format(lock, "console-a")), "LOCK")).get("status").asText());
		assertEquals("console-a", stored(id).getUserEditingID());
	}

	@Test
	public void pageImageSourceFileZoneTextAndSearchAnswer() throws Exception {
		String id = capture(CaptureFixture.INVOICE);
		// ImageIO.read returns null for bytes it cannot decode, so this proves the page 0 PNG is a
		// real image.
		assertNotNull(ImageIO.read(new ByteArrayInputStream(bytes(docs.getPngOfDocument(id, "0")))));
		try (PDDocument pdf = PDDocument.load(bytes(docs.getSourceFile(id)))) {
			assertEquals(1, pdf.getNumberOfPages());
		}
		// An id with no stored document gives 500, not 404.
		assertEquals(500, docs.getSourceFile(new ObjectId().toHexString()).status());

		// Page rectangles are keyed from 1. The area "0,0,x2,y2" covers the whole first page, and
		// its text must hold the number and the total.
		Rectangle page = stored(id).getDocumentPagesRectangles().get(1);
		String whole = contentAsString(docs.getTextOfAreaFromDocument(id, "0", "0,0," + page.getX2() + "," + page.getY2()));
		assertTrue(whole, whole.contains("FACTURE 2024-001") && whole.contains("TOTAL 120,00"));
		// The bottom fifth holds no text. With a y2 of 1000, for example, the area sent is
		// "0,800.0,x2,1000".
		assertEquals("", contentAsString(docs.getTextOfAreaFromDocument(id, "0", "0," + page.getY2() * 0.8 + "," + page.getX2() + "," + page.getY2())));

		// The lowercase query finds "DUPONT FOURNITURES", "zebra" finds nothing, and an empty
		// document id is rejected with 400.
		assertTrue(body(docs.searchTextInDocument(json(ALICE, "{'idDocument': '" + id + "', 'search': 'dupont'}"))).size() > 0);
		assertEquals(0, body(docs.searchTextInDocument(json(ALICE, "{'idDocument': '" + id + "', 'search': 'zebra'}"))).size());
		assertEquals(400, docs.searchTextInDocument(json(ALICE, "{'idDocument': '', 'search': 'dupont'}")).status());
		assertTrue(ids(body(docs.searchTextOnAllDocument(TestApp.as(ALICE, fakeRequest()), "_", "_", "_", "dupont", "CAPTURE"))
				.get("documentInformations")).contains(id));
	}

	@Test
	public void rotateSplitAndMergeChangeThePages() throws Exception {
		String id = capture(CaptureFixture.INVOICE, new String[] {"ANNEXE DEUX", "LIVRAISON DU MATERIEL"});
		Rectangle portrait = stored(id).getDocumentPagesRectangles().get(1);
		// Before rotation the first page is taller than wide.
		assertTrue(portrait.getY2() > portrait.getX2());
		// The rotations map is keyed by page number: '1' turns the first page by 90 degrees, and
		// an empty document id gives 400.
		assertEquals(200, docs.rotateDocumentPage(json(ALICE, "{'idDocument': '" + id + "', 'rotations': {'1': 90}}")).status());
		assertEquals(400, docs.rotateDocumentPage(json(ALICE, "{'idDocument': '', 'rotations': {'1': 90}}")).status());
		DocumentBean rotated = stored(id);
		Rectangle landscape = rotated.getDocumentPagesRectangles().get(1);
		assertTrue(landscape.getX2() > landscape.getY2());
		// PDFBox pages are 0-based, so index 0 is the rotated page 1 and index 1 is the untouched
		// page 2.
		try (PDDocument pdf = PDDocument.load(fixture.get(DocumentFileDao.class).getById(rotated.getFileId()).getContent())) {
			assertEquals(90, pdf.getPage(0).getRotation());
			assertEquals(0, pdf.getPage(1).getRotation());
		}

		// The split below runs with the image stored under index 1 for this file removed
		// beforehand.
		fixture.get(DocumentImageDao.class).remove(fixture.get(DocumentImageDao.class).getById(rotated.getFileId(), 1).getId());
		// Each inner list becomes one new document, so [['1'], ['2']] yields two one-page beans.
		// The source bean is deleted.
		JsonNode parts = body(docs.split(json(ALICE, "{'idBean': '" + id + "', 'pageCouple': [['1'], ['2']], 'reinterpretMergedDocument': false}")));
		assertEquals(2, parts.size());
		assertNull(stored(id));
		String first = parts.get(0).asText();
		String second = parts.get(1).asText();
		assertEquals(1, stored(second).getNbPage());
		assertTrue(stored(second).getRdocument().getPage(1).getText().contains("ANNEXE"));

		// Merge follows the order of idBeans: the annex part comes first, so it becomes page 1 and
		// the invoice becomes page 2. Both inputs are removed.
		String merged = contentAsString(docs.merge(json(ALICE, "{'idBeans': ['" + second + "', '" + first + "'], 'reinterpretMergedDocument': false}")));
		DocumentBean bean = stored(merged);
		assertEquals(2, bean.getNbPage());
		assertTrue(bean.getRdocument().getPage(1).getText().contains("ANNEXE"));
		assertTrue(bean.getRdocument().getPage(2).getText().contains("FACTURE"));
		try (PDDocument pdf = PDDocument.load(fixture.get(DocumentFileDao.class).getById(bean.getFileId()).getContent())) {
			assertEquals(2, pdf.getNumberOfPages());
		}
		assertNull(stored(first));
		assertNull(stored(second));
		// Logs are read back only after purgeLogService has been called; Alice's MERGE must then
		// be among them.
		fixture.get(LogService.class).purgeLogService();
		assertTrue(StreamSupport.stream(fixture.get(LogDAO.class).getAll().spliterator(), false)
				.anyMatch(l -> l.getAction() == Log.ACTION.MERGE && "alice".equals(l.getUserLogin())));
	}

	/**
	 * Overwrites the NUM index and sets the template hash to 0 directly in the DAO. The
	 * reinterpretation test then expects NUM to come back as 2024-001.
	 */
	private static void tamper(String id) {
		DocumentBean bean = stored(id);
		bean.getFlatDocumentIndexes().getIndexInfoByID("NUM").getValue().setText("TAMPERED");
		bean.setHashTemplate(0);
		fixture.get(DocumentBeanDao.class).save(bean);
	}

	private static String num(String id) {
		return stored(id).getFlatDocumentIndexes().getIndexInfoByID("NUM").getValue().getText();
	}

	@Test
	public void documentsAreReinterpretedInTheBackgroundAndOneByOne() throws Exception {
		String id = capture(CaptureFixture.INVOICE);
		tamper(id);
		// A bulk reinterpretation request filtered by buyer. An empty buyer is rejected with 400,
		// and a real buyer only starts the job, so the result is polled until NUM, state and lock
		// all settle.
		String all = "{'buyer': '%s', 'thirdPart': 'ALL', 'typeID': 'ALL', 'context': 'BUYER'}";
		assertEquals(400, docs.reinterpretDocument(json(ALICE, String.format(all, ""))).status());
		assertEquals("Reinterpretation launched", contentAsString(docs.reinterpretDocument(json(ALICE, String.format(all, fixture.buyer.getId())))));
		waitFor("the reinterpretation", () -> "2024-001".equals(num(id)) && stored(id).getState() == DocumentState.WORKFLOW_DONE && !stored(id).isLocked());

		tamper(id);
		// The single-document call runs synchronously with forced interpretation. It returns the
		// new state and records Alice as the editing user, while an empty userID gives 400.
		JsonNode state = body(docs.reinterpretOneDocument(json(ALICE, "{'idDocument': '" + id + "', 'userID': 'console-a', 'forceInterpretation': true}")));
		assertEquals("WORKFLOW_DONE", state.get("DocumentState").asText());
		assertEquals("2024-001", num(id));
		assertEquals("alice", stored(id).getUserEditingName());
		assertEquals(400, docs.reinterpretOneDocument(json(ALICE, "{'idDocument': '" + id + "', 'userID': ''}")).status());
	}

	@Test
	public void documentsInErrorAreListedDownloadedReinterpretedAndDeleted() throws Exception {
		// failed.pdf is written into the input's process folder and handed to putFileInError with
		// PROCESS_ERROR. orphan.pdf is written straight into the error folder, which
		// Files.writeString needs to exist already, and it has no bean.
		File process = new File(in, "process");
		process.mkdirs();
		File failed = CaptureFixture.pdf(new File(process, "failed.pdf"), CaptureFixture.INVOICE);
		DocumentBean bean = new DocumentBean();
		bean.setFilename(failed.getName());
		bean.setInputWay(new LocalFolderInputWay(in.getAbsolutePath()));
		fixture.get(DocumentAbsorptionService.class).putFileInError(bean, DocumentState.PROCESS_ERROR, failed);
		File orphan = new File(in, "error/orphan.pdf");
		Files.writeString(orphan.toPath(), "orphan");

		JsonNode list = body(docs.getDocumentInError());
		JsonNode stored = null;
		JsonNode lost = null;
		// Keeps the last entry for each file name. If a file is not listed, its variable stays
		// null and the checks below fail.
		for (JsonNode info : list) {
			stored = info.get("filename").asText().equals("failed.pdf") ? info : stored;
			lost = info.get("filename").asText().equals("orphan.pdf") ? info : lost;
		}
		assertEquals("PROCESS_ERROR", stored.get("state").asText());
		// An error file with a bean reports that bean's state, while one without a bean is
		// reported as MISSING_BEAN_ERROR.
		assertEquals("MISSING_BEAN_ERROR", lost.get("state").asText());

		ObjectNode download = Json.newObject();
		// The listing entry is posted back unchanged as "document" to download the file behind it.
		download.set("document", stored);
		try (PDDocument pdf = PDDocument.load(bytes(docs.downloadErrorDocuments(TestApp.as(ALICE, fakeRequest("POST", "/").bodyJson(download)))))) {
			assertEquals(1, pdf.getNumberOfPages());
		}

		ObjectNode delete = Json.newObject();
		delete.set("docs", Json.newArray().add(lost));
		// Deleting the orphan entry removes its file, and an empty docs array is answered with the
		// missing-parameter message.
		assertEquals("true", contentAsString(docs.deleteErrorDocuments(TestApp.as(ALICE, fakeRequest("DELETE", "/").bodyJson(delete)))));
		assertFalse(orphan.exists());
		assertEquals("Missing parameter [docs]", contentAsString(docs.deleteErrorDocuments(json(ALICE, "{'docs': []}"))));

		ObjectNode again = Json.newObject();
		again.set("documents", Json.newArray().add(stored));
		// Reprocessing takes the file out of the error folder and drops its bean. The file then
		// reappears in the process folder in the background.
		assertEquals(200, docs.reinterpretErrorDocuments(json(ALICE, again.toString())).status());
		assertFalse(new File(in, "error/failed.pdf").exists());
		assertNull(stored(stored.get("id").asText()));
		waitFor("the file to be taken again", () -> new File(process, "failed.pdf").isFile());
	}

	@Test
	public void aDuplicateIsMarkedAndFound() throws Exception {
		// The clone keeps the shared INVOICE array unchanged. The new number 2024-777 keeps
		// captures from other tests from being the original.
		String[] invoice = CaptureFixture.INVOICE.clone();
		invoice[1] = "FACTURE 2024-777";
		String original = capture(invoice);
		String copy = capture(invoice);
		assertFalse(stored(original).isDuplicated());
		assertTrue(stored(copy).isDuplicated());
		// Only the second capture is marked, and it points at the first.
		assertEquals(original, stored(copy).getDuplicatedId());

		ObjectNode query = Json.newObject().put("buyer", fixture.buyer.getId()).put("thirdPart", fixture.dupont.getId()).put("documentBeanID", copy);
		query.set("flatDocumentIndexes", Json.toJson(stored(copy).getFlatDocumentIndexes()));
		// The duplicate search with the copy's indexes returns exactly the original, while a query
		// with only a buyer gives 400.
		assertEquals(List.of(original), ids(body(docs.getDuplicatedDocuments(json(ALICE, query.toString())))));
		assertEquals(400, docs.getDuplicatedDocuments(json(ALICE, "{'buyer': 'x'}")).status());
	}

	@Test
	public void sessionsAreListedAndRemovedWithTheirLocks() throws Exception {
		DocumentBean bean = new DocumentBean();
		bean.setState(DocumentState.WORKFLOW_DONE);
		fixture.get(DocumentBeanDao.class).save(bean);
		// Registers a client for Alice under her generated id with console id console-9. The lock
		// is then taken for that console, so the session owns it.
		String clientID = SharedVariables.getInstance().getGeneratedID(ALICE, OBContext.UNIQUE_ID);
		SharedVariables.getClientsRegistered().add(new ClientRegistred(clientID, "console-9", ALICE));
		body(invoices.lockDocument(json(ALICE, "{'user': 'console-9', 'idBeans': ['" + bean.getId() + "']}"), "LOCK"));
		assertTrue(stored(bean.getId()).isLocked());

		WSCapture capture = app.injector().instanceOf(WSCapture.class);
		JsonNode session = null;
		// Picks the listed session of console-9, which must report Alice's login.
		for (JsonNode s : body(capture.getSessions(TestApp.as(ALICE, fakeRequest())))) {
			session = s.get("consoleID").asText().equals("console-9") ? s : session;
		}
		assertEquals("alice", session.get("login").asText());
		ObjectNode remove = Json.newObject();
		remove.set("session", session);
		// Removing the session unregisters the client and releases the locks it held.
		assertEquals("session terminate", contentAsString(capture.removeSession(TestApp.as(ALICE, fakeRequest("POST", "/").bodyJson(remove)))));
		assertTrue(SharedVariables.getClientsRegistered().stream().noneMatch(c -> c.getID().equals(clientID)));
		assertFalse(stored(bean.getId()).isLocked());
	}

	@Test
	public void progressionIndicatorsAndServerInformationAnswer() {
		WSCapture capture = app.injector().instanceOf(WSCapture.class);
		for (String indicator : List.of("TEMPLATE", "DOCUMENT_TYPE", "THIRDPART_TYPE")) {
			// Each of the three indicator names answers a JSON object; any other name gives 500.
			assertTrue(body(capture.getProgressionState(indicator)).isObject());
		}
		assertEquals(500, capture.getProgressionState("OTHER").status());
		JsonNode info = body(capture.getInfoServer());
		assertEquals("1.0", info.get("Version").asText());
		assertEquals(2, info.get("NbDecimal").asInt());
	}
}
