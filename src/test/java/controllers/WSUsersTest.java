/*
 * Drives the WSUsers controller through the whole life of one group and one user: create both,
 * check logins and listings, link the user to the group, rename him, delete both, then read the
 * stored log entries. The group and user ids returned at creation are reused by every later call,
 * so the steps only work in this order. The log entries are read from LogDAO only after the log
 * service's purge call.
 */
package controllers;

import static controllers.WSThirdPartsTest.body;
import static controllers.WSThirdPartsTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import com.drarotro.easycapture.core.dao.logs.LogDAO;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.Application;
import play.libs.Json;
import play.mvc.Http;
import testsupport.TestApp;

/**
 * Users and groups through WSUsers, with the user already on the request, and the log entries they leave. New ones come
 * with an empty id, as the controller expects.
 */
public class WSUsersTest {

	/**
	 * One application for the whole class, started before the test and stopped after it.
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

	/**
	 * Returns the first element whose field, read as text, equals value, or null when none
	 * matches. Every element is expected to carry the field.
	 */
	private static JsonNode named(JsonNode items, String field, String value) {
		for (JsonNode item : items) {
			if (value.equals(item.get(field).asText())) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void aUserAndAGroupAreCreatedListedChangedAndDeletedWithTheirLogs() {
		WSUsers ws = app.injector().instanceOf(WSUsers.class);
		// Carries the system user through TestApp.as and is passed as is to both delete calls.
		Http.Request delete = TestApp.as(OBUser.getSystemUser(), fakeRequest("DELETE", "/"));

		// editGroup answers the group id as plain text, while editUser answers JSON whose id
		// WSOBTypesTest.id reads.
		String groupID = contentAsString(ws.editGroup(json("{'group': {'id': '', 'name': 'Clerks', 'buyers': ['ALL']}, 'users': []}")));
		String userID = WSOBTypesTest.id(body(ws.editUser(json("{'user': {'@type': 'CaptureUser', 'id': '', 'login': 'bob', 'password': 'pw1'}, 'changePassword': true}"))));
		assertEquals(200, ws.login("bob", "pw1").status());
		// A wrong password comes back as 500, not 401.
		assertEquals(500, ws.login("bob", "wrong").status());
		assertTrue(named(body(ws.getUsers()), "login", "bob") != null);
		assertTrue(named(body(ws.getGroups()), "name", "Clerks") != null);

		// Editing an existing group answers its same id, and listing userID under users attaches
		// bob to it.
		assertEquals(groupID, contentAsString(ws.editGroup(json("{'group': {'id': '" + groupID + "', 'name': 'Clerks'}, 'users': ['" + userID + "']}"))));
		assertTrue(named(body(ws.getUserByID(userID)).get("groups"), "name", "Clerks") != null);
		// The stored user is edited in place so every other field goes back unchanged. Only the
		// login changes, and changePassword false keeps pw1, which the login as robert then
		// proves.
		JsonNode bob = body(ws.getUserByID(userID));
		((ObjectNode) bob).put("login", "robert");
		ObjectNode edit = Json.newObject().put("changePassword", false);
		edit.set("user", bob);
		body(ws.editUser(TestApp.as(OBUser.getSystemUser(), fakeRequest("POST", "/").bodyJson(edit))));
		assertEquals(200, ws.login("robert", "pw1").status());
		// A user with no '@type' and no 'id' is refused with 400.
		assertEquals(400, ws.editUser(json("{'user': {'login': 'x'}}")).status());

		// Deleting the group also takes it off the user, whose groups list is then empty.
		assertEquals("OK With OBUser", contentAsString(ws.deleteGroup(delete, groupID)));
		assertEquals(0, body(ws.getUserByID(userID)).get("groups").size());
		assertEquals("OK", contentAsString(ws.deleteUser(delete, userID)));
		// A deleted user is answered as the literal text "null".
		assertEquals("null", contentAsString(ws.getUserByID(userID)));
		assertEquals(500, ws.login("robert", "pw1").status());

		app.injector().instanceOf(LogService.class).purgeLogService();
		List<String> logs = new ArrayList<>();
		for (Log log : app.injector().instanceOf(LogDAO.class).getAll()) {
			logs.add(log.getAction() + " " + log.getTopic() + " " + log.getObjectId());
		}
		// Only presence is checked, so extra entries and any order are accepted.
		for (String expected : new String[] {"ADD GROUPS " + groupID, "ADD USERS " + userID, "UPDATE GROUPS " + groupID, "UPDATE USERS " + userID,
				"DELETE GROUPS " + groupID, "DELETE USERS " + userID}) {
			assertTrue(expected + " in " + logs, logs.contains(expected));
		}
	}
}
