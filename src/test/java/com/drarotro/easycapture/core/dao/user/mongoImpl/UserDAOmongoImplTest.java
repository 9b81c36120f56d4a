/*
 * Covers three lookups in the Mongo user store: login with password, listing the members of a
 * group, and finding DMS users with missing details. CaptureUser and DMSUser objects are saved
 * into the same UserDAOmongoImpl. The group goes through GroupDAOmongoImpl before alice is linked
 * to it, so the group's id is the one later passed to getUsersInGroup.
 */
package com.drarotro.easycapture.core.dao.user.mongoImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.drarotro.easycapture.core.dao.MongoTestDb;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.Group;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.common.collect.Lists;

public class UserDAOmongoImplTest {

	private MongoTestDb mongo;
	private UserDAOmongoImpl users;

	@Before
	public void setUp() {
		mongo = new MongoTestDb();
		users = new UserDAOmongoImpl(mongo.db);
	}

	@After
	public void tearDown() {
		mongo.close();
	}

	@Test
	public void authenticationFindsTheUserOnlyWithItsPassword() {
		GroupDAOmongoImpl groups = new GroupDAOmongoImpl(mongo.db);
		// A group with no entries in its first list and the ALL_BUYERS marker in its second.
		Group group = new Group("accounting", Collections.emptyList(), Collections.singletonList(Group.ALL_BUYERS));
		groups.save(group);
		CaptureUser alice = new CaptureUser("alice", "secret");
		alice.addGroup(group);
		users.save(alice);
		users.save(new CaptureUser("bob", "other"));
		DMSUser dms = new DMSUser();
		dms.setLogin("carol");
		users.save(dms);

		OBUser found = users.getUserByLoginAndPassword("alice", "secret");
		assertEquals(alice.getId(), found.getId());
		assertTrue(found instanceof CaptureUser);
		// The password read back differs from the one given, so the store does not keep it as
		// typed.
		assertNotEquals("secret", found.getPassword());
		// A wrong password and an unknown login both give null, not an exception.
		assertNull(users.getUserByLoginAndPassword("alice", "other"));
		assertNull(users.getUserByLoginAndPassword("nobody", "secret"));
		// Null login and password also give null.
		assertNull(users.getUserByLoginAndPassword(null, null));

		// Only alice was linked to the group, so bob and carol must not be listed.
		List<OBUser> members = Lists.newArrayList(users.getUsersInGroup(group.getId()));
		assertEquals(1, members.size());
		assertEquals("alice", members.get(0).getLogin());
		// Exactly one result, carol, is expected: she is a DMSUser with only a login set, and the
		// two capture users are not returned.
		List<DMSUser> incomplete = Lists.newArrayList(users.getDMSUserWithoutIdUserOrFullName());
		assertEquals(1, incomplete.size());
		assertEquals("carol", incomplete.get(0).getLogin());
	}
}
