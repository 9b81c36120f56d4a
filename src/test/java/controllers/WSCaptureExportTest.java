/*
 * Tests the database export endpoints of WSCapture. Each test requests an export and then polls
 * the export status until it leaves IN_PROGRESS. It then reads the per-collection JSON files
 * written under the reported exportPath. One application is started for the whole class, and every
 * export writes into its own folder from the TemporaryFolder rule.
 */
package controllers;

import static controllers.WSThirdPartsTest.body;
import static controllers.WSThirdPartsTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.logs.LogDAO;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import play.Application;
import testsupport.TestApp;

/** Database exports through WSCapture, with the user already on the request. */
public class WSCaptureExportTest {

	/**
	 * Shared by all tests of the class; start creates it before any test runs and stop shuts it
	 * down after the last one.
	 */
	private static Application app;
	/**
	 * Gives each test fresh temporary folders, so the folder-based export requests below start
	 * from empty directories.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() {
		app = TestApp.start();
	}

	@AfterClass
	public static void stop() {
		TestApp.stop(app);
	}

	/**
	 * Asserts that the export request itself is accepted with 200, even when the export later
	 * fails. It then re-reads the status every 50 ms, up to 100 times (about 5 seconds), while
	 * state is IN_PROGRESS. The last status is returned whatever its state, so the caller must
	 * check DONE or FAILED itself.
	 */
	private static JsonNode export(WSCapture ws, String request) throws Exception {
		assertEquals(200, ws.exportDb(json(request)).status());
		JsonNode status = body(ws.getExportDbStatus());
		for (int i = 0; i < 100 && "IN_PROGRESS".equals(status.get("state").asText()); i++) {
			Thread.sleep(50);
			status = body(ws.getExportDbStatus());
		}
		return status;
	}

	/**
	 * Reads the file named after the collection plus ".json" inside the exportPath given by the
	 * status; the test counts these lines to count exported bundles.
	 */
	private static List<String> lines(JsonNode status, String collection) throws Exception {
		return Files.readAllLines(Paths.get(status.get("exportPath").asText(), collection + ".json"));
	}

	@Test
	public void anExportWritesEveryCollectionAndOnlyTheArchivesAskedUpToTheirDate() throws Exception {
		WSCapture ws = app.injector().instanceOf(WSCapture.class);
		Buyer buyer = new Buyer();
		buyer.setName("Acme");
		app.injector().instanceOf(BuyerDAO.class).save(buyer);
		app.injector().instanceOf(LogDAO.class).save(new Log("kept", Log.ACTION.ADD, Log.TOPIC.BUYERS, buyer.getId(), "bob"));
		AccountEntryBundleDAO bundles = app.injector().instanceOf(AccountEntryBundleDAO.class);
		// Two bundles on either side of the bundlesDateTo of 2021-01-01 used below, so a
		// date-limited export must hold only the 2020 one.
		for (String date : new String[] {"2020-03-01", "2024-03-01"}) {
			AccountEntryBundle bundle = new AccountEntryBundle();
			bundle.setBuyerID(buyer.getId());
			bundle.setCreationDate(java.sql.Date.valueOf(date));
			bundles.save(bundle);
		}
		// Backslashes in a Windows path would be read as escape characters once the path is placed
		// inside a JSON string, so they are turned into forward slashes.
		String a = folder.newFolder("a").getPath().replace('\\', '/');
		String b = folder.newFolder("b").getPath().replace('\\', '/');

		// The first export asks only for bundles of this buyer up to 2021-01-01. The bundle file
		// must then have a single line, and no log file may be written.
		JsonNode first = export(ws, "{'exportFolder': '" + a + "', 'archiveBundles': true, 'bundlesDateTo': '2021-01-01', 'buyer': '" + buyer.getId() + "'}");
		assertEquals(first.toString(), "DONE", first.get("state").asText());
		assertTrue(Paths.get(first.get("exportPath").asText()).startsWith(Paths.get(a)));
		assertTrue(String.join("", lines(first, "BUYER_COLLECTION")).contains("Acme"));
		assertEquals(1, lines(first, "ACCOUNT_ENTRY_BUNDLE_COLLECTION").size());
		assertFalse(Files.exists(Paths.get(first.get("exportPath").asText(), "LOG_COLLECTION.json")));

		// The second export asks only for logs, into another folder. It must hold the saved "kept"
		// log and report one exported LOG_COLLECTION record, but no bundle file.
		JsonNode second = export(ws, "{'exportFolder': '" + b + "', 'archiveLogs': true}");
		assertEquals("DONE", second.get("state").asText());
		assertTrue(String.join("", lines(second, "LOG_COLLECTION")).contains("kept"));
		assertEquals(1, second.get("exportedCollections").get("LOG_COLLECTION").asInt());
		Path dir = Paths.get(second.get("exportPath").asText());
		assertFalse(Files.exists(dir.resolve("ACCOUNT_ENTRY_BUNDLE_COLLECTION.json")));

		// Without an exportFolder the request still gets 200, but the export ends in the FAILED
		// state.
		JsonNode failed = export(ws, "{'archiveLogs': true}");
		assertEquals("FAILED", failed.get("state").asText());
	}
}
