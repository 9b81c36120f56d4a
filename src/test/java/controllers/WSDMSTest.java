package controllers;

import static controllers.WSThirdPartsTest.body;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DMSConfigMongoImpl;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentBeanDaoMongo;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataBind;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTask;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.document.DocumentTypeService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.workflow.output.controllers.OutputController;
import com.drarotro.easycapture.core.workflow.output.invoice.InvoiceDMSOutput;
import com.drarotro.easycapture.observices.DocumentErrorService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.StreamSupport;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.Application;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import stubs.dms.DMSStandIn;
import testsupport.TestApp;

/** WSDMS, the DMS absorption and the DMS output of the program, against the DMS stand-in started on a free port. */
public class WSDMSTest {

	/**
	 * The system user, refused where a DMS user is needed (see the comment test) and used where
	 * any user will do.
	 */
	private static final OBUser SYSTEM = OBUser.getSystemUser();
	private static Application app;
	/**
	 * Shared by every test: objects created in it by one test stay visible to the others, hence
	 * the filtering by name below.
	 */
	private static DMSStandIn dms;
	private static WSDMS ws;
	private static IDMSService service;
	private static DMSUser ann;

	@BeforeClass
	public static void start() throws Exception {
		dms = DMSStandIn.start(0, null);
		app = TestApp.start();
		ws = app.injector().instanceOf(WSDMS.class);
		service = app.injector().instanceOf(IDMSService.class);
		service.saveDMSConfig(config(dms.getPort()), true);
		ann = new DMSUser();
		ann.setLogin("ann");
		ann.setFullName("Ann");
		ann.setIdDMSUser(dms.call("POST", "/users", json("{'fullName':'Ann'}"), null).get("idDMSUser").asText());
	}

	@AfterClass
	public static void stop() {
		TestApp.stop(app);
		dms.stop();
	}

	/**
	 * Starts from the stored config when there is one, so bindings and other settings saved by
	 * tests are kept. Only protocol, address and port are replaced.
	 */
	private static DMSConfig config(int port) {
		DMSConfig stored = app.injector().instanceOf(DMSConfigDAO.class).getDMSConfig();
		DMSConfig config = stored != null ? stored : new DMSConfig();
		config.setProtocol("http://");
		config.setAddress("127.0.0.1");
		config.setPort(String.valueOf(port));
		return config;
	}

	/**
	 * Lets tests write JSON with single quotes inside Java strings; every single quote, including
	 * one inside a value, becomes a double quote.
	 */
	private static ObjectNode json(String text) {
		return (ObjectNode) Json.parse(text.replace('\'', '"'));
	}

	/**
	 * Builds a request carrying the given user and a JSON body; the path is irrelevant because
	 * controller methods are called directly.
	 */
	private static Http.Request request(OBUser user, String method, JsonNode body) {
		return TestApp.as(user, fakeRequest(method, "/").bodyJson(body));
	}

	private static String folder(String parentId, String name) {
		return dms.call("POST", "/folders", json("{'name':'" + name + "','parentId':" + (parentId == null ? "null" : "'" + parentId + "'") + "}"), null)
				.get("idDMS").asText();
	}

	/**
	 * Builds a one-page blank PDF in memory; later its bytes are compared with what comes back
	 * from the DMS.
	 */
	private static byte[] pdf() throws Exception {
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	private static JsonNode children(String folderId) {
		return dms.call("GET", "/folders/" + folderId + "/items", null, null);
	}

	@Test
	public void connectionCheckFollowsTheDMS() throws Exception {
		assertEquals(200, ws.checkConnexion().status());
		DMSStandIn gone = DMSStandIn.start(0, null);
		gone.stop();
		service.saveDMSConfig(config(gone.getPort()), true);
		try {
			assertEquals(500, ws.checkConnexion().status());
		} finally {
			// Restored in finally so that a failed assertion does not leave later tests pointing
			// at the dead port.
			service.saveDMSConfig(config(dms.getPort()), true);
		}
	}

	@Test
	public void dmsTypesAreReadAndMadeIntoCaptureTypes() {
		dms.call("POST", "/types", json("{'nameType':'Contract','metadatas':[{'nameDMSMetadata':'Party','mandatory':true}]}"), null);
		JsonNode types = body(ws.getDMSTypes());
		JsonNode contract = StreamSupport.stream(types.spliterator(), false).filter(t -> "Contract".equals(t.get("nameType").asText())).findFirst().get();
		assertEquals("Party", body(ws.getDMSMetadatas(contract.get("idType").asText())).get("metadatas").get(0).get("nameDMSMetadata").asText());

		ObjectNode request = Json.newObject();
		request.putArray("DMSTypes").add(contract);
		// Making a capture type from the DMS type must also store a DMSTypeBind. That bind links
		// the new type's id to the DMS type id and to the DMS metadata ids.
		assertEquals(200, ws.createOBTypeFromDMSTypes(request(SYSTEM, "POST", request)).status());
		DocumentType created = StreamSupport.stream(app.injector().instanceOf(DocumentTypeService.class).getAll().spliterator(), false)
				.filter(t -> "Contract".equals(t.getName())).findFirst().orElse(null);
		assertNotNull(created);
		DMSTypeBind bind = service.getDBDMSConfig().getDmsTypeByType(created.getId());
		assertEquals(contract.get("idType").asText(), bind.getIdType());
		assertEquals(contract.get("metadatas").get(0).get("idDMSMetadata").asText(), bind.getMetadatas().get(0).getIdDMSMetadata());
	}

	@Test
	public void dmsTypesAreNotMadeIntoCaptureTypesWithoutAStoredConfig() {
		DMSConfig stored = service.getDBDMSConfig();
		// Drops the stored DMS config straight from its Mongo collection. The request must then
		// fail with 500 and create no "Order" type. The config read beforehand is saved back in
		// finally.
		app.injector().instanceOf(Injector.class).getInstance(Key.get(AppMongoDatabase.class, Names.named("mongo.db"))).get(DMSConfigMongoImpl.COLLECTION).drop();
		try {
			assertEquals(500, ws.createOBTypeFromDMSTypes(request(SYSTEM, "POST", json("{'DMSTypes': [{'idType': 'T9', 'nameType': 'Order', 'metadatas': []}]}"))).status());
			assertTrue(StreamSupport.stream(app.injector().instanceOf(DocumentTypeService.class).getAll().spliterator(), false).noneMatch(t -> "Order".equals(t.getName())));
		} finally {
			service.saveDMSConfig(stored, true);
		}
	}

	@Test
	public void foldersAreListedCreatedAndRenamed() {
		// A parent with a null idDMS creates a top-level folder; the root listing, asked for with
		// "_", must then contain the new folder's idDMS.
		JsonNode root = json("{'DMSFolder':{'name':'Archive'},'DMSParentFolder':{'idDMS':null}}");
		JsonNode created = body(ws.createDMSFolder(request(ann, "POST", root)));
		assertEquals("DMSFolder", created.get("@type").asText());
		String id = created.get("idDMS").asText();
		assertTrue(contentAsString(ws.getDMSItems("_")).contains("\"idDMS\":\"" + id + "\""));

		JsonNode child = body(ws.createDMSFolder(request(ann, "POST", json("{'DMSFolder':{'name':'2024'},'DMSParentFolder':{'idDMS':'" + id + "'}}"))));
		assertEquals("2024", body(ws.getDMSItems(id)).get(0).get("name").asText());
		// A DMSFolder that already has an idDMS is renamed instead of created: the parent still
		// has one child, now called 2025.
		body(ws.createDMSFolder(request(ann, "POST", json("{'DMSFolder':{'idDMS':'" + child.get("idDMS").asText() + "','name':'2025'}}"))));
		assertEquals("2025", body(ws.getDMSItems(id)).get(0).get("name").asText());
		// A folder with neither an id nor a parent is refused with 400.
		assertEquals(400, ws.createDMSFolder(request(ann, "POST", json("{'DMSFolder':{'name':'orphan'}}"))).status());
	}

	@Test
	public void documentsOfABuyerInputFolderAreAbsorbed() throws Exception {
		String input = folder(null, "Inbox");
		ObjectNode document = json("{'name':'scan','extension':'pdf','parentId':'" + input + "'}");
		document.put("content", Base64.getEncoder().encodeToString(pdf()));
		String idDMS = dms.call("POST", "/documents", document, null).get("idDMS").asText();
		Buyer buyer = new Buyer();
		buyer.setName("Acme");
		buyer.getInputWays().add(new DMSFolderInputWay(new DMSFolder(input)));
		app.injector().instanceOf(BuyerDAO.class).save(buyer);

		// getDocuments reports the number of documents waiting in the buyer's input folder, as
		// text; "1" before absorption and "0" after.
		assertEquals("1", contentAsString(ws.getDocuments(buyer.getId())));
		AppMongoDatabase db = app.injector().instanceOf(Injector.class).getInstance(Key.get(AppMongoDatabase.class, Names.named("mongo.db")));
		List<DocumentBean> absorbed = new ArrayList<>();
		// Absorption runs in the background, so Mongo is scanned every 100 ms, up to 100 times
		// (about 10 seconds). The scan looks for a bean whose DMS id is the posted document's. If
		// nothing turns up in time the list is empty and the next line fails.
		for (int i = 0; i < 100 && absorbed.isEmpty(); i++) {
			Thread.sleep(100);
			db.get(DocumentBeanDaoMongo.COLLECTION).find().as(DocumentBean.class).forEach(b -> {
				if (idDMS.equals(b.getDocumentOutputs().getIDDMS())) {
					absorbed.add(b);
				}
			});
		}
		assertEquals("scan.pdf", absorbed.get(0).getFilename());
		assertEquals(DocumentOutput.STATE.SENT, absorbed.get(0).getDocumentOutputs().getDMSOutput().getState());
		// After absorption the document has left the input folder, and the only item remaining
		// there is a folder named "process".
		JsonNode left = children(input);
		assertEquals("only the process folder is left in the input folder", 1, left.size());
		assertEquals("process", left.get(0).get("name").asText());
		assertEquals("0", contentAsString(ws.getDocuments(buyer.getId())));
	}

	@Test
	public void anInputFolderWithoutErrorFolderShowsNoDocumentInError() {
		// This document is posted without parentId, so it sits in the DMS root.
		String kept = dms.call("POST", "/documents", json("{'name':'kept','extension':'pdf'}"), null).get("idDMS").asText();
		Buyer buyer = new Buyer();
		buyer.setName("Gone");
		// The buyer's input folder is given by the id "404", and the assertion checks that the
		// root document is not listed in error for it.
		buyer.getInputWays().add(new DMSFolderInputWay(new DMSFolder("404")));
		app.injector().instanceOf(BuyerDAO.class).save(buyer);
		assertTrue("the DMS root is not an error folder", app.injector().instanceOf(DocumentErrorService.class).getDocumentInError().stream()
				.noneMatch(d -> kept.equals(d.getIDDMS())));
	}

	@Test
	public void aValidatedDocumentIsSentWithItsMetadataAndWaitingComments() throws Exception {
		// A DMS type with five metadata: Date has docIndexType DATE and Note is mandatory.
		JsonNode type = dms.call("POST", "/types", json("{'nameType':'Invoice','metadatas':[{'nameDMSMetadata':'Buyer'},"
				+ "{'nameDMSMetadata':'Number'},{'nameDMSMetadata':'Date','docIndexType':'DATE'},{'nameDMSMetadata':'Note','mandatory':true},{'nameDMSMetadata':'Tax'}]}"), null);
		DMSTypeBind bind = new DMSTypeBind();
		bind.setIdType(type.get("idType").asText());
		bind.setDocType("INVOICE_TYPE");
		// Binds each DMS metadata, in order, to a capture field. Buyer maps to BUYER_INDEX, Number
		// to NUM, Date to DATE, Note to NOTE and Tax to TAX_MULTI.
		String[] fields = {"BUYER_INDEX", "NUM", "DATE", "NOTE", "TAX_MULTI"};
		for (int i = 0; i < fields.length; i++) {
			DMSMetadataBind m = Json.fromJson(type.get("metadatas").get(i), DMSMetadataBind.class);
			m.setIdCaptureField(fields[i]);
			bind.getMetadatas().add(m);
		}
		// The bind is added to the stored config, so the output finds it for the INVOICE_TYPE
		// document type.
		DMSConfig config = service.getDBDMSConfig();
		config.addDmsType(bind);
		service.saveDMSConfig(config, true);

		byte[] pdf = pdf();
		DocumentBean bean = new DocumentBean();
		bean.setFilename("inv.pdf");
		bean.setDocumentType("INVOICE_TYPE");
		Buyer buyer = new Buyer();
		buyer.setName("Acme");
		bean.setBuyer(buyer);
		// The PDF is stored as the document's file; the bytes later fetched back from the DMS must
		// equal it.
		bean.setFileId(app.injector().instanceOf(DocumentFileDao.class).save(new DocumentFileInfo("inv.pdf", pdf.length), new ByteArrayInputStream(pdf)));
		// No NOTE index is given, which exercises the mandatory default. TAX_MULTI holds "7" while
		// an article line holds TAX "1", which checks that the exact match wins.
		List<AIndexInfo> indexes = new ArrayList<>();
		indexes.add(new DocumentIndexInfo("NUM", "Number", DocIndexType.VARCHAR, 1, IndexInfoSource.DOCUMENT, null, new DetectionUnitSource("F-1")));
		indexes.add(new DocumentIndexInfo("DATE", "Date", DocIndexType.DATE, 1, IndexInfoSource.DOCUMENT, null, new DetectionUnitSource("05/03/2021")));
		indexes.add(new DocumentIndexInfo("TAX_MULTI", "Taxes", DocIndexType.VARCHAR, 1, IndexInfoSource.DOCUMENT, null, new DetectionUnitSource("7")));
		ArticleLineInfo line = new ArticleLineInfo("LINES", "Lines", 1);
		line.addIndexInfo(new DocumentIndexInfo("TAX", "Tax", DocIndexType.VARCHAR, 1, IndexInfoSource.DOCUMENT, null, new DetectionUnitSource("1")));
		indexes.add(line);
		bean.setFlatDocumentIndexes(new FlatDocumentIndexes(indexes));
		// One comment by ann and one by an anonymous DMS user, both waiting to be sent.
		DMSComment mine = new DMSComment();
		mine.setText("Paid");
		mine.setAuthor(ann);
		DMSComment other = new DMSComment();
		other.setText("Not yours");
		other.setAuthor(new DMSUser());
		bean.getDocumentOutputs().setOutput(new DocumentOutputDMS(DocumentOutput.STATE.IN_PROGRESS, null, new ArrayList<>(Arrays.asList(mine, other))));
		app.injector().instanceOf(DocumentBeanDao.class).save(bean);

		// Sending as ann must end in SENT. The date "05/03/2021" arrives as "03/05/2021", and the
		// missing mandatory Note arrives as a single space.
		DocumentOutputDMS output = app.injector().instanceOf(InvoiceDMSOutput.class).apply(bean, ann);
		assertEquals(DocumentOutput.STATE.SENT, output.getState());
		JsonNode sent = dms.call("GET", "/documents/" + output.getIdDMSDocument(), null, null);
		JsonNode metadata = sent.get("metadata");
		assertEquals("Acme", metadata.get(bind.getMetadatas().get(0).getIdDMSMetadata()).asText());
		assertEquals("F-1", metadata.get(bind.getMetadatas().get(1).getIdDMSMetadata()).asText());
		assertEquals("dates go in the DMS form", "03/05/2021", metadata.get(bind.getMetadatas().get(2).getIdDMSMetadata()).asText());
		assertEquals("a mandatory field without value gets the default", " ", metadata.get(bind.getMetadatas().get(3).getIdDMSMetadata()).asText());
		assertEquals("an exact match is not completed from the article lines", "7", metadata.get(bind.getMetadatas().get(4).getIdDMSMetadata()).asText());
		assertArrayEquals(pdf, Files.readAllBytes(service.getFileFromDMS(output.getIdDMSDocument(), "inv.pdf").toPath()));
		// Only ann's comment reaches the DMS; the other author's comment stays alone in the
		// waiting list.
		List<DMSComment> comments = service.getDMSCommentsFromDocument(output.getIdDMSDocument());
		assertEquals(1, comments.size());
		assertEquals("Paid", comments.get(0).getText());
		assertEquals("Not yours", output.getWaitingCommentToBeSent().get(0).getText());
		assertEquals(1, output.getWaitingCommentToBeSent().size());
	}

	@Test
	public void aTaskTheDMSDoesNotAnswerIsKeptWhenTheDocumentIsOpened() {
		DMSTask task = new DMSTask();
		task.setIdTask("unknown");
		task.setIdDMSUser(ann.getIdDMSUser());
		DocumentBean bean = new DocumentBean();
		bean.setState(DocumentState.WORKFLOW_DONE);
		bean.getDocumentOutputs().setOutput(new DocumentOutputDMS(DocumentOutput.STATE.SENT, null, null));
		bean.getDocumentOutputs().getDMSOutput().addTask(task);
		// Filling the output information for ann must keep that task instead of dropping it
		// because the DMS gave no answer for it.
		app.injector().instanceOf(OutputController.class).fillOutputInformation(bean, ann);
		assertEquals(task, bean.getDocumentOutputs().getDMSOutput().getTask(ann));
	}

	@Test
	public void commentsAreAddedChangedAndDeletedByADMSUser() throws Exception {
		String doc = dms.call("POST", "/documents", json("{'name':'scan','extension':'pdf'}"), null).get("idDMS").asText();
		DocumentBean bean = new DocumentBean();
		bean.getDocumentOutputs().setOutput(new DocumentOutputDMS(DocumentOutput.STATE.SENT, doc, null));
		app.injector().instanceOf(DocumentBeanDao.class).save(bean);

		ObjectNode add = json("{'idDocument':'" + doc + "','dmsComment':{'text':'First'}}");
		// The system user is refused with 403, while ann, a DMS user, may add the comment; the
		// stored author then carries ann's full name.
		assertEquals(403, ws.saveComment(request(SYSTEM, "POST", add)).status());
		assertEquals(200, ws.saveComment(request(ann, "POST", add)).status());
		JsonNode comments = body(ws.getComments(bean.getId()));
		assertEquals("Ann", comments.get(0).get("author").get("fullName").asText());
		String id = comments.get(0).get("id").asText();

		// Sending the same comment id with new text changes the existing comment instead of adding
		// one.
		Result edited = ws.saveComment(request(ann, "POST", json("{'idDocument':'" + doc + "','dmsComment':{'id':" + id + ",'text':'Second'}}")));
		assertEquals(200, edited.status());
		assertEquals("Second", body(ws.getComments(bean.getId())).get(0).get("text").asText());
		// A comment without a document id is refused with 400.
		assertEquals(400, ws.saveComment(request(ann, "POST", json("{'idDocument':null,'dmsComment':{'text':'x'}}"))).status());

		// Deleting by the list of ids removes the only comment, leaving the document with none.
		assertEquals(200, ws.deleteComment(request(ann, "DELETE", json("{'ids':['" + id + "']}"))).status());
		assertEquals(0, body(ws.getComments(bean.getId())).size());
	}
}
