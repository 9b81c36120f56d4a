/*
 * Exercises DMSService over HTTP against a DMSStandIn server on a free port with API key key-1:
 * connection checks, document types and their fields, folders and moves, sending and updating
 * documents, comments and workflow tasks. The DMSConfigDAO written inline keeps the configuration
 * in the stored field, so a test can change the key in place and have the service reread it
 * through initDMSConfig. Helper methods create users and documents directly on the server through
 * dms.call, so each test sets up its data without going through the service it checks.
 */
package com.drarotro.easycapture.core.services.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSConnectionType;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataBind;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTask;
import com.drarotro.easycapture.core.model.output.dms.workflow.TaskStatus;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.dms.DMSStandIn;

/** DMSService against the DMS stand-in, started on a free port. */
public class DMSServiceTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private DMSStandIn dms;
	private DMSService service;
	/**
	 * Written by the DAO's save and returned by its getDMSConfig.
	 */
	private DMSConfig stored;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server pick a free port, read back with getPort for the config.
		dms = DMSStandIn.start(0, "key-1");
		DMSConfig config = new DMSConfig();
		config.setProtocol("http://");
		config.setAddress("127.0.0.1");
		config.setPort(String.valueOf(dms.getPort()));
		config.setDmsConnectionType(DMSConnectionType.API_Key);
		config.setApiKey("key-1");
		DMSConfigDAO dao = new DMSConfigDAO() {
			public DMSConfig getDMSConfig() {
				return stored;
			}

			public void save(DMSConfig c) {
				stored = c;
			}
		};
		service = new DMSService(dao, null, null, ConfigurationFactory.getInstance().getConfiguration());
		// Saving goes through the DAO's save, which fills stored before any test runs.
		service.saveDMSConfig(config, false);
	}

	@After
	public void stop() {
		dms.stop();
	}

	private static ObjectNode json(String text) throws Exception {
		// Single quotes become double quotes so JSON can be written inside Java strings; values
		// must therefore hold no single quote.
		return (ObjectNode) MAPPER.readTree(text.replace('\'', '"'));
	}

	private DMSUser user(String fullName) throws Exception {
		// The server assigns the user id; the DMSUser built here carries it with the name for the
		// author and assignee checks.
		JsonNode u = dms.call("POST", "/users", json("{'fullName':'" + fullName + "'}"), null);
		DMSUser user = new DMSUser();
		user.setIdDMSUser(u.get("idDMSUser").asText());
		user.setFullName(fullName);
		return user;
	}

	private String document(String parentId, String name, String content) throws Exception {
		// A null parent is sent as JSON null rather than as a quoted string.
		ObjectNode body = json("{'name':'" + name + "','extension':'pdf','parentId':" + (parentId == null ? "null" : "'" + parentId + "'") + "}");
		// Content travels Base64-encoded from UTF-8 bytes; getFileFromDMS later yields the decoded
		// text.
		body.put("content", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
		return dms.call("POST", "/documents", body, null).get("idDMS").asText();
	}

	@Test
	public void connectionUsesTheStoredConfigAndItsKey() throws Exception {
		// With no config passed in, checkConnexion uses the one held in stored.
		assertTrue("the stored config is used when none was given", service.checkConnexion());
		// The key is changed on the stored object and initDMSConfig(null) rereads it, so the
		// server then refuses the wrong key.
		stored.setApiKey("wrong");
		service.initDMSConfig(null);
		assertFalse(service.checkConnexion());
		stored.setApiKey("key-1");
		// With the key restored but the server stopped, the check fails and folder and task
		// listings come back empty instead of throwing.
		dms.stop();
		assertFalse(service.checkConnexion());
		assertTrue(service.getContentOfDMSFolder(null).isEmpty());
		assertTrue(service.getTasks(new DMSUser(), TaskStatus.NotProcessed).isEmpty());
	}

	@Test
	public void typesAreCreatedReadAndGivenTheTemplateFields() throws Exception {
		// A type with one field that has a capture id but no DMS id; createType sets ids on the
		// objects passed in, which is why buyer is read after the call.
		DMSTypeBind bind = new DMSTypeBind();
		bind.setNameType("Invoice");
		DMSMetadataBind buyer = new DMSMetadataBind();
		buyer.setNameDMSMetadata("Buyer");
		buyer.setIdCaptureField("BUYER_INDEX");
		bind.getMetadatas().add(buyer);
		bind = service.createType(bind);
		assertNotNull(bind.getIdType());
		assertNotNull("a field given without id is created", buyer.getIdDMSMetadata());

		DocIndexExtractorImpl date = new DocIndexExtractorImpl();
		date.setId("DATE");
		date.setDocIndexName("Invoice date");
		date.setDocIndexType(DocIndexType.DATE);
		date.setIsMandatory(true);
		ThirdPartType supplier = new ThirdPartType();
		supplier.setName("Supplier");
		// pushMetadata appends one field per extractor and one for the third-party type, with
		// capture id THIRDPART_INDEX, after the existing BUYER_INDEX field.
		service.pushMetadata(Collections.<DocIndexExtractor>singletonList(date), bind, supplier);
		assertEquals(Arrays.asList("BUYER_INDEX", "DATE", "THIRDPART_INDEX"),
				bind.getMetadatas().stream().map(DMSMetadataBind::getIdCaptureField).collect(Collectors.toList()));

		// Read back from the server, the date field at position 1 keeps its name, DATE type,
		// mandatory flag and the id pushMetadata assigned.
		List<DMSMetadataBind> fields = service.getDMSType(bind.getIdType()).getMetadatas();
		assertEquals(3, fields.size());
		assertEquals("Invoice date", fields.get(1).getNameDMSMetadata());
		assertEquals(DocIndexType.DATE, fields.get(1).getDocIndexType());
		assertTrue(fields.get(1).getMandatory());
		assertEquals(bind.getMetadatas().get(1).getIdDMSMetadata(), fields.get(1).getIdDMSMetadata());
		assertEquals("Invoice", service.getDMSTypes().get(0).getNameType());
		// An unknown type id gives null rather than an exception.
		assertNull(service.getDMSType("404"));
	}

	@Test
	public void inputFolderDocumentsAreMovedToSubfoldersAndDownloaded() throws Exception {
		DMSUser user = user("Ann");
		// A null parent creates the folder at the root.
		DMSItem input = service.createFolder(null, "Inbox", user);
		assertTrue(input instanceof DMSFolder);
		String doc = document(input.getIDDMS(), "scan 1", "PDF-1");

		List<DMSItem> content = service.getContentOfDMSFolder((DMSFolder) input);
		assertEquals(1, content.size());
		DMSDocument document = (DMSDocument) content.get(0);
		assertEquals("pdf", document.getExtension());

		// The process subfolder is created on the first call; later calls return the same folder.
		DMSFolder process = service.getDocumentProcessFolder((DMSFolder) input);
		assertEquals("the process folder is made once", process.getIDDMS(), service.getDocumentProcessFolder((DMSFolder) input).getIDDMS());
		// A null entry in the list is passed over and the move still reports true.
		assertTrue(service.moveFiles(process, Arrays.asList(document, null)));
		assertEquals(1, service.getContentOfDMSFolder(process).size());
		// Inbox now holds only the process folder, so its count stays at 1 after the document
		// left.
		assertEquals("only the process folder is left", 1, service.getContentOfDMSFolder((DMSFolder) input).size());
		// A document id the server does not know makes moveFiles return false.
		assertFalse("an unknown document is not moved", service.moveFiles(process, Collections.singletonList(new DMSDocument("404", "x", "pdf"))));

		// The downloaded file is named name.extension and holds the decoded content.
		File file = service.getFileFromDMS(document);
		assertEquals("scan 1.pdf", file.getName());
		assertEquals("PDF-1", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The document is rebuilt from its id alone; after the move it is the first item of the
		// error folder under Inbox.
		assertTrue(service.moveFileToErrorFolder(new DMSDocument(doc, "scan 1", "pdf"), (DMSFolder) input));
		assertEquals(doc, service.getContentOfDMSFolder(service.getDocumentErrorFolder((DMSFolder) input)).get(0).getIDDMS());
		// getDocumentFromID still finds the document by id after it moved.
		assertEquals("scan 1", service.getDocumentFromID(doc, false).getName());
	}

	@Test
	public void documentsAreSentWithTheirMetadataThenUpdated() throws Exception {
		// The type is created directly on the server with one mandatory field, Number; that
		// field's server id is the key its value is sent under.
		JsonNode type = dms.call("POST", "/types", json("{'nameType':'Invoice','metadatas':[{'nameDMSMetadata':'Number','mandatory':true}]}"), null);
		String idType = type.get("idType").asText();
		String number = type.get("metadatas").get(0).get("idDMSMetadata").asText();
		DocumentBean bean = new DocumentBean();
		// The DMS name is the filename without its extension: inv-7.tif gives inv-7.
		bean.setFilename("inv-7.tif");
		File pdf = File.createTempFile("dms", ".pdf");
		Files.write(pdf.toPath(), "PDF-7".getBytes(StandardCharsets.UTF_8));
		LinkedHashMap<String, String> metadata = new LinkedHashMap<>();

		// With the mandatory value missing, the server refuses the upload and the output comes
		// back FAILED instead of throwing.
		assertEquals("the DMS refuses a missing mandatory value", DocumentOutput.STATE.FAILED, service.sendFileToDMS(pdf, bean, idType, metadata).getState());
		metadata.put(number, "F-7");
		DocumentOutputDMS output = service.sendFileToDMS(pdf, bean, idType, metadata);
		assertEquals(DocumentOutput.STATE.SENT, output.getState());
		JsonNode sent = dms.call("GET", "/documents/" + output.getIdDMSDocument(), null, null);
		assertEquals("inv-7", sent.get("name").asText());
		assertEquals("F-7", sent.get("metadata").get(number).asText());

		// Once the bean holds the SENT output, a send with a null file updates that document's
		// metadata instead of creating another, so the root still lists one item.
		bean.getDocumentOutputs().setOutput(output);
		metadata.put(number, "F-8");
		assertEquals(DocumentOutput.STATE.SENT, service.sendFileToDMS(null, bean, idType, metadata).getState());
		assertEquals("the same document is updated", 1, dms.call("GET", "/folders/root/items", null, null).size());
		assertEquals("F-8", dms.call("GET", "/documents/" + output.getIdDMSDocument(), null, null).get("metadata").get(number).asText());
		// deleteDocument removes the document named in the bean's output, so a lookup by its id
		// then gives null.
		service.deleteDocument(bean, false);
		assertNull(service.getDocumentFromID(output.getIdDMSDocument(), false));
		pdf.delete();
	}

	@Test
	public void commentsAreAddedChangedAndDeletedByTheirAuthorOnly() throws Exception {
		DMSUser ann = user("Ann");
		DMSUser bob = user("Bob");
		String doc = document(null, "scan", "x");
		DMSComment comment = new DMSComment();
		comment.setText("Checked");
		// addNewComment returns the HTTP status: 201 when created, 403 for a user id the server
		// has no record of.
		assertEquals(201, service.addNewComment(doc, comment, ann));
		DMSUser stranger = new DMSUser();
		stranger.setIdDMSUser("999");
		assertEquals("a user the DMS doesn't know", 403, service.addNewComment(doc, comment, stranger));

		List<DMSComment> comments = service.getDMSCommentsFromDocument(doc);
		// The author comes back with the full name given when the user was created.
		assertEquals("Ann", comments.get(0).getAuthor().getFullName());
		comment = comments.get(0);
		comment.setText("Checked twice");
		// Only the author may edit or delete: bob gets false while ann succeeds.
		assertFalse(service.editComment(comment, bob));
		assertTrue(service.editComment(comment, ann));
		assertEquals("Checked twice", service.getDMSCommentsFromDocument(doc).get(0).getText());
		// Comment ids are sent as strings, so the numeric id is converted.
		List<String> ids = Collections.singletonList(String.valueOf(comment.getId()));
		assertFalse(service.deleteDMSComments(ids, bob));
		assertTrue(service.deleteDMSComments(ids, ann));
		assertTrue(service.getDMSCommentsFromDocument(doc).isEmpty());
	}

	@Test
	public void tasksAreListedAndValidatedByTheirAssignee() throws Exception {
		DMSUser ann = user("Ann");
		DMSUser bob = user("Bob");
		String doc = document(null, "scan", "x");
		String other = document(null, "scan 2", "y");
		// One Approve task is created per user, ann's on doc and bob's on other.
		dms.call("POST", "/tasks", json("{'idDMSDocument':'" + doc + "','idDMSUser':'" + ann.getIdDMSUser() + "','workflowTask':'Approve'}"), null);
		dms.call("POST", "/tasks", json("{'idDMSDocument':'" + other + "','idDMSUser':'" + bob.getIdDMSUser() + "','workflowTask':'Approve'}"), null);

		// getTasks filters by assignee and status, so ann sees only the task on doc.
		List<DMSTask> tasks = service.getTasks(ann, TaskStatus.NotProcessed);
		assertEquals(1, tasks.size());
		DMSTask task = tasks.get(0);
		assertEquals(doc, task.getIdDMSDocument());
		assertEquals(task, service.getTask(task.getIdTask(), ann));

		DocumentBean bean = new DocumentBean();
		// The bean gets a SENT DMS output on doc holding the task; the second, empty bean has no
		// output and neither filter returns it.
		bean.getDocumentOutputs().setOutput(new DocumentOutputDMS(DocumentOutput.STATE.SENT, doc, null));
		bean.getDocumentOutputs().getDMSOutput().addTask(task);
		assertEquals(Collections.singletonList(task), service.buildTaskFilter(Arrays.asList(bean, new DocumentBean()), ann));
		assertEquals(1, service.filtrerDocumentBeanFromTaskID(Arrays.asList(bean, new DocumentBean()), task.getIdTask(), ann).size());

		// Validation is refused for a non-assignee and for a task already validated, whatever the
		// third argument.
		assertFalse("only the assignee validates", service.validateTaskForDocument(bean, task.getIdTask(), true, bob));
		assertTrue(service.validateTaskForDocument(bean, task.getIdTask(), true, ann));
		assertFalse("a task is validated once", service.validateTaskForDocument(bean, task.getIdTask(), false, ann));
		assertTrue(service.getTasks(ann, TaskStatus.NotProcessed).isEmpty());
		assertEquals(TaskStatus.Validated, service.getTask(task.getIdTask(), ann).getStatus());
		// For the Approve task name the status map has doc Validated and other still NotProcessed;
		// the unused name Pay gives an empty map.
		assertEquals(TaskStatus.Validated, service.checkIfDocumentsHasValidateTaskOrWorkflow(Arrays.asList(doc, other), "Approve").get(doc));
		assertEquals(TaskStatus.NotProcessed, service.checkIfDocumentsHasValidateTaskOrWorkflow(Arrays.asList(doc, other), "Approve").get(other));
		assertTrue(service.checkIfDocumentsHasValidateTaskOrWorkflow(Arrays.asList(doc, other), "Pay").isEmpty());
	}
}
