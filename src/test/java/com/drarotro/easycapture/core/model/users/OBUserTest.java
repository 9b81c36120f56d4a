/*
 * Checks OBUser password hashing and group-based rights, using CaptureUser as the concrete
 * subclass and the system user for unrestricted access.
 */
package com.drarotro.easycapture.core.model.users;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.users.Rights.PageRight.PAGE_RIGHT;

import play.libs.Json;

public class OBUserTest {

	@Test
	public void passwordIsKeptHashedAndChecked() {
		OBUser user = new CaptureUser("jo", "secret");
		// The stored value never contains the plain password, and checking is case-sensitive.
		assertFalse(user.getPassword().contains("secret"));
		assertTrue(user.checkPassword("secret"));
		assertFalse(user.checkPassword("Secret"));

		String before = user.getPassword();
		// Setting the same password again still changes the stored value.
		user.changePassword("secret");
		assertNotEquals("a new salt each time", before, user.getPassword());
		user.changePassword("other");
		assertTrue(user.checkPassword("other"));
		assertFalse(user.checkPassword("secret"));

		// The hash survives the JSON round trip the client makes, and the subclass comes back.
		OBUser back = Json.fromJson(Json.toJson(user), OBUser.class);
		assertTrue(back instanceof CaptureUser);
		assertTrue(back.checkPassword("other"));
	}

	@Test
	public void rightsComeFromGroups() {
		OBUser user = new CaptureUser("jo", "x");
		// A user with no group has no page right.
		assertFalse(user.canAccessPage(PAGE_RIGHT.VIDEOCODAGE));

		// The group grants its page rights and buyer ids; its id g1 is what removeGroupById
		// matches below.
		Group coders = new Group("coders", Collections.singletonList(PAGE_RIGHT.VIDEOCODAGE), Arrays.asList("b1"));
		coders.setId("g1");
		user.addGroup(coders);
		assertTrue(user.canAccessPage(PAGE_RIGHT.VIDEOCODAGE));
		assertFalse(user.canAccessPage(PAGE_RIGHT.MANAGE_SESSION));
		assertTrue(user.canAccessBuyer("b1"));
		assertFalse(user.canAccessBuyer("b2"));
		// With the group, WORKFLOW_DONE documents are reachable but VIDEOCODAGE_DONE ones are not.
		assertTrue(user.canAccessState(DocumentState.WORKFLOW_DONE));
		assertFalse(user.canAccessState(DocumentState.VIDEOCODAGE_DONE));

		user.removeGroupById("g1");
		assertFalse(user.canAccessBuyer("b1"));

		// The system user passes buyer and page checks for values no group grants.
		OBUser system = OBUser.getSystemUser();
		assertTrue(system.canAccessBuyer("any") && system.canAccessPage(PAGE_RIGHT.ACCOUNTS_ENTRY));
	}
}
