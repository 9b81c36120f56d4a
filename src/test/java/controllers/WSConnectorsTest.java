/*
 * Tests WSConnectors by calling its methods directly with requests that already carry a user. One
 * test saves a WindowsFolder connector twice and checks through the listing that the second save
 * replaced the first under the same id. The other test puts a document through a SCRIPT output and
 * checks that it waits in SEND_IN_PROGRESS until its result is reported through the controller.
 * Both tests share one application started for the class.
 */
package controllers;

import static controllers.WSThirdPartsTest.body;
import static controllers.WSThirdPartsTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static play.test.Helpers.fakeRequest;

import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.observices.DocumentOutputService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import models.request.OBObjectID;

import play.Application;
import testsupport.TestApp;

/** Output connectors and output results through WSConnectors, with the user already on the request. */
public class WSConnectorsTest {

	/**
	 * Started once before the tests and stopped after them, so data saved by one test is still
	 * present in the other.
	 */
	private static Application app;

	@BeforeClass
	public static void start() {
		app = TestApp.start();
	}

	@AfterClass
	public static void stop() {
		TestApp.stop(app);
	}

	@Test
	public void aConnectorIsSavedOncePerKindAndListed() {
		WSConnectors ws = app.injector().instanceOf(WSConnectors.class);
		// JSON template whose %d sets nbScheduledDocuments, so the two saves differ only in that
		// count.
		String folder = "{'@type': 'WindowsFolder', 'activated': true, 'scheduledExport': true, 'nbScheduledDocuments': %d, 'gatherOption': 'BUYER'}";
		// Saving the same connector kind again returns the id of the first save, so a second
		// WindowsFolder replaces the first rather than being added.
		String id = WSOBTypesTest.id(body(ws.saveConnector(json(String.format(folder, 5)))));
		assertEquals(id, WSOBTypesTest.id(body(ws.saveConnector(json(String.format(folder, 7))))));
		// A body that is plain text rather than JSON is refused with 400.
		assertEquals(400, ws.saveConnector(TestApp.as(OBUser.getSystemUser(), fakeRequest("POST", "/").bodyText("x"))).status());

		// The listing may hold other connector kinds, so only WindowsFolder entries are kept.
		// Exactly one must remain, and it must carry the values of the second save (7, BUYER).
		List<JsonNode> folders = new ArrayList<>();
		body(ws.getConnectors()).forEach(c -> {
			if ("WindowsFolder".equals(c.get("@type").asText())) {
				folders.add(c);
			}
		});
		assertEquals(1, folders.size());
		assertEquals(id, WSOBTypesTest.id(folders.get(0)));
		assertEquals(7, folders.get(0).get("nbScheduledDocuments").asInt());
		assertEquals("BUYER", folders.get(0).get("gatherOption").asText());
	}

	/**
	 * With a SCRIPT output the document does not reach its final state when the output starts. It
	 * stays in SEND_IN_PROGRESS and only moves to DOCUMENT_FINAL, unlocked, once a SENT result for
	 * SCRIPT is reported.
	 */
	@Test
	public void aScriptOutputKeepsTheDocumentSendingUntilItsResultIsReported() {
		DocumentBeanDao beans = app.injector().instanceOf(DocumentBeanDao.class);
		DocumentBean bean = new DocumentBean();
		bean.setState(DocumentState.WORKFLOW_DONE);
		beans.save(bean);
		// Passes DOCUMENT_FINAL and WORKFLOW_DONE along with a single SCRIPT output; the next
		// assertion shows the stored state is SEND_IN_PROGRESS rather than DOCUMENT_FINAL.
		app.injector().instanceOf(DocumentOutputService.class).initOutput(bean, DocumentState.DOCUMENT_FINAL, DocumentState.WORKFLOW_DONE,
				List.of(new StandardOutput(OutputType.SCRIPT, AppInformation.OUTPUT.AFTER_VIDEOCODAGE)));
		assertEquals(DocumentState.SEND_IN_PROGRESS, beans.getById(bean.getId()).getState());

		WSConnectors ws = app.injector().instanceOf(WSConnectors.class);
		// The result is reported by document id, output kind and status; the system user is put on
		// the request.
		assertEquals(200, ws.saveDocumentExportResult(TestApp.as(OBUser.getSystemUser(), fakeRequest()), new OBObjectID(bean.getId()), "SCRIPT", "SENT").status());
		DocumentBean reported = beans.getById(bean.getId());
		assertEquals(DocumentState.DOCUMENT_FINAL, reported.getState());
		assertFalse(reported.isLocked());
	}
}
