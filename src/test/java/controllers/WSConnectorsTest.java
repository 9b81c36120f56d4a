package controllers;

import static controllers.WSThirdPartsTest.body;
import static controllers.WSThirdPartsTest.json;
import static org.junit.Assert.assertEquals;
import static play.test.Helpers.fakeRequest;

import com.drarotro.easycapture.core.model.users.OBUser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.Application;
import testsupport.TestApp;

/** Output connectors through WSConnectors, with the user already on the request: one of each kind. */
public class WSConnectorsTest {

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
		String folder = "{'@type': 'WindowsFolder', 'activated': true, 'scheduledExport': true, 'nbScheduledDocuments': %d, 'gatherOption': 'BUYER'}";
		String id = WSOBTypesTest.id(body(ws.saveConnector(json(String.format(folder, 5)))));
		assertEquals(id, WSOBTypesTest.id(body(ws.saveConnector(json(String.format(folder, 7))))));
		assertEquals(400, ws.saveConnector(TestApp.as(OBUser.getSystemUser(), fakeRequest("POST", "/").bodyText("x"))).status());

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
}
