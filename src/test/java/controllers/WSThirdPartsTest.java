/*
 * Checks the buyer and third-part controller with the system user on every request, and provides
 * the package-visible json, body and names helpers that WSOBTypesTest also uses. The main test
 * registers an observer on the shared variables to record event keys. It then adds a buyer, is
 * refused a near-identical one, adds and merges third parts, pages and searches them, deletes
 * them, and finally counts the resulting logs. The observer is removed in finally so it does not
 * outlive the test.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.dao.logs.LogDAO;
import com.drarotro.easycapture.core.model.exceptions.OBSimilarObjectException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.stream.StreamSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.Application;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import testsupport.TestApp;

/** Buyers and their third parts through WSThirdParts, with the user already on the request. */
public class WSThirdPartsTest {

	private static Application app;
	private static WSThirdParts ws;
	private static final OBUser USER = OBUser.getSystemUser();

	@BeforeClass
	public static void start() {
		app = TestApp.start();
		ws = app.injector().instanceOf(WSThirdParts.class);
	}

	@AfterClass
	public static void stop() {
		TestApp.stop(app);
	}

	static Http.Request json(String json) {
		// Every request is a POST, and single quotes become double quotes, so values can never
		// contain an apostrophe.
		return TestApp.as(USER, fakeRequest("POST", "/").bodyJson(Json.parse(json.replace('\'', '"'))));
	}

	static JsonNode body(Result result) {
		// Uses the response text as the failure message before parsing.
		assertEquals(contentAsString(result), 200, result.status());
		return Json.parse(contentAsString(result));
	}

	static List<String> names(JsonNode parts) {
		List<String> names = new ArrayList<>();
		parts.forEach(p -> names.add(p.get("name").asText()));
		return names;
	}

	@Test
	public void buyerAndThirdPartsAreAddedPagedSearchedAndDeleted() throws Exception {
		List<Object> events = new ArrayList<>();
		// Records each notification argument, so the buyer add and remove events can be found by
		// key.
		Observer watcher = (o, key) -> events.add(key);
		SharedVariables.getInstance().addObserver(watcher);
		try {
			// The new buyer's id comes back as plain text.
			Result added = ws.editBuyerList(json("{'buyer': {'name': 'Acme'}}"));
			String buyerID = contentAsString(added);
			assertEquals(200, added.status());
			assertEquals("Acme", body(ws.getBuyer(buyerID)).get("name").asText());
			assertTrue(events.contains("BUYER_ADDED"));
			try {
				// A name differing only by case and surrounding spaces counts as the same buyer,
				// and the refusal is thrown as an exception, not returned as a status.
				ws.editBuyerList(json("{'buyer': {'name': ' ACME '}}"));
				fail("a buyer of the same name was added");
			} catch (OBSimilarObjectException expected) {
			}

			String part = "{'buyerID': '" + buyerID + "', 'thirdPartTypeID': 'SUPPLIER', 'name': '%s', 'corporateNumber': '%s'}";
			// Three suppliers are added with corporate numbers 401 to 403.
			assertEquals(200, ws.addThirdParts(json("[" + String.format(part, "Delta", "401") + "," + String.format(part, "alpha", "402") + ","
					+ String.format(part, "Gamma", "403") + "]")).status());
			// A new part with a stored corporate number is merged into the stored part.
			String merged = "[{'buyerID': '" + buyerID + "', 'thirdPartTypeID': 'SUPPLIER', 'name': 'Other', 'corporateNumber': '401',"
					+ " 'values': [{'@type': 'ValueInfo', 'id': 'IBAN', 'value': 'FR76'}]}]";
			assertEquals(200, ws.addThirdParts(json(merged)).status());

			// Paging takes size then page index. With size 2, page 0 holds Delta and Gamma and
			// page 1 holds alpha; "alpha" sorts after "Gamma", as in a case-sensitive order.
			assertEquals(List.of("Delta", "Gamma"), names(body(ws.getThirdPartByBuyer(buyerID, "2", "0", "SUPPLIER"))));
			assertEquals(List.of("alpha"), names(body(ws.getThirdPartByBuyer(buyerID, "2", "1", "SUPPLIER"))));
			assertEquals(0, body(ws.getThirdPartByBuyer(buyerID, "2", "0", "CUSTOMER")).size());
			// A non-numeric page size gives 500.
			assertEquals(500, ws.getThirdPartByBuyer(buyerID, "x", "0", "SUPPLIER").status());
			JsonNode delta = body(ws.getThirdPartByBuyer(buyerID, "1", "0", "SUPPLIER")).get(0);
			// Delta kept its name after the merge but gained the IBAN value.
			assertEquals("FR76", delta.get("values").get(0).get("value").asText());

			// START_WITH with "AL" finds alpha regardless of case, CONTAINS "l" finds Delta and
			// alpha, a limit of "1" keeps only Delta, and START_WITH "l" finds nothing.
			assertEquals(List.of("alpha"), names(body(ws.getThirdPartAutocomplete(buyerID, "AL", "_", "START_WITH", "SUPPLIER"))));
			assertEquals(List.of("Delta", "alpha"), names(body(ws.getThirdPartAutocomplete(buyerID, "l", "_", "CONTAINS", "SUPPLIER"))));
			assertEquals(List.of("Delta"), names(body(ws.getThirdPartAutocomplete(buyerID, "l", "1", "CONTAINS", "SUPPLIER"))));
			assertEquals(0, body(ws.getThirdPartAutocomplete(buyerID, "l", "_", "START_WITH", "SUPPLIER")).size());

			String deltaID = delta.get("id").asText();
			Http.Request request = TestApp.as(USER, fakeRequest("PUT", "/"));
			assertEquals("OK", contentAsString(ws.deleteThirdPart(request, deltaID, true)));
			// The second delete of the same part answers KO.
			assertEquals("KO", contentAsString(ws.deleteThirdPart(request, deltaID, true)));
			// Size "0" with type "_" here returns all remaining parts of the buyer.
			assertEquals(List.of("Gamma", "alpha"), names(body(ws.getThirdPartByBuyer(buyerID, "0", "0", "_"))));

			assertEquals("OK", contentAsString(ws.deleteBuyer(request, buyerID)));
			// A deleted buyer reads back as the text "null", and deleting it again gives 500.
			assertEquals("null", contentAsString(ws.getBuyer(buyerID)));
			assertEquals(500, ws.deleteBuyer(request, buyerID).status());
			assertTrue(events.contains("BUYER_REMOVED"));

			app.injector().instanceOf(LogService.class).purgeLogService();
			Iterable<Log> logs = app.injector().instanceOf(LogDAO.class).getAll();
			assertNotNull(StreamSupport.stream(logs.spliterator(), false)
					.filter(l -> l.getTopic() == Log.TOPIC.BUYERS && l.getAction() == Log.ACTION.DELETE && buyerID.equals(l.getObjectId())).findFirst().orElse(null));
			for (Log.ACTION action : Log.ACTION.values()) {
				// Expected THIRDPART log counts: 3 ADD, 1 UPDATE, 2 DELETE and 0 for every other
				// action.
				long expected = action == Log.ACTION.ADD ? 3 : action == Log.ACTION.UPDATE ? 1 : action == Log.ACTION.DELETE ? 2 : 0;
				assertEquals(action.name(), expected, StreamSupport.stream(logs.spliterator(), false).filter(l -> l.getTopic() == Log.TOPIC.THIRDPART && l.getAction() == action).count());
			}
		} finally {
			SharedVariables.getInstance().deleteObserver(watcher);
		}
	}

	@Test
	public void aMissingKeyOrABodyThatIsNotJsonGives400() throws Exception {
		// A JSON body without the buyer key and a plain-text body both give 400, each with its own
		// message.
		Result missing = ws.editBuyerList(json("{'name': 'Acme'}"));
		assertEquals(400, missing.status());
		assertEquals("Missing parameter [buyer]", contentAsString(missing));
		Result text = ws.editBuyerList(TestApp.as(USER, fakeRequest("POST", "/").bodyText("buyer")));
		assertEquals(400, text.status());
		assertEquals("Expecting Json data", contentAsString(text));
	}
}
