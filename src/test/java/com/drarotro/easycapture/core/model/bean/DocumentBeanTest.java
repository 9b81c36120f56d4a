/*
 * Checks the document bean's lock flags, its history of workflow states, which states count as
 * past video coding, and the list row it builds for display. States are added through the
 * DocStatesManager owned by the bean. The list row depends on the viewer, passed as a DMSUser.
 */
package com.drarotro.easycapture.core.model.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.users.DMSUser;

import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

public class DocumentBeanTest {

	/**
	 * Builds a DMSUser holding only an id and a login, enough for state history and lock checks.
	 */
	private static DMSUser user(String id, String login) {
		DMSUser user = new DMSUser();
		user.setId(id);
		user.setLogin(login);
		return user;
	}

	@Test
	public void onlyLockedObjectsAreKept() {
		DocumentBean bean = new DocumentBean();
		assertFalse(bean.getLockedObjects(LockableObject.TEMPLATE));
		// Only the kinds listed read as locked; any kind not in the list reads false.
		bean.setLockedObjects(List.of(LockableObject.TEMPLATE));
		assertTrue(bean.getLockedObjects(LockableObject.TEMPLATE));
		assertFalse(bean.getLockedObjects(LockableObject.THIRDPART));
	}

	@Test
	public void historyKeepsEveryStateAndGivesTheLastOfOne() {
		DocStatesManager states = new DocumentBean().getDocStatesManager();
		assertTrue(states.getDocStateStatus().isEmpty());
		// A state can be recorded from an id and a name or from a DMSUser; the last number is the
		// duration, read back as 1500 below.
		states.addDocState("u1", "alice", DocumentState.VIDEOCODAGE_DONE, 0);
		states.addDocState(user("u2", "bob"), DocumentState.ENTRY_DONE, 1500);
		states.addDocState("u3", "carol", DocumentState.VIDEOCODAGE_DONE, 0);
		// VIDEOCODAGE_DONE was added twice, and the later entry, carol's, is the one returned.
		assertEquals("carol", states.getByDocState(DocumentState.VIDEOCODAGE_DONE).getUserName());
		DocStateStatus entry = states.getByDocState(DocumentState.ENTRY_DONE);
		assertEquals("u2", entry.getUserId());
		assertEquals("bob", entry.getUserName());
		assertEquals(1500, entry.getDuration());
		// A state never added gives null.
		assertNull(states.getByDocState(DocumentState.DOCUMENT_FINAL));
	}

	@Test
	public void onlyValidatedStatesHavePassedVideoCoding() {
		EnumSet<DocumentState> passed = EnumSet.of(DocumentState.VIDEOCODAGE_DONE, DocumentState.ENTRY_DONE,
				DocumentState.ANALYTICAL_BREAKDOWN_DONE, DocumentState.DOCUMENT_FINAL);
		// Every enum value is checked, so any state added later must be placed in or out of the
		// passed set here or this test fails.
		for (DocumentState state : DocumentState.values()) {
			assertEquals(state.name(), passed.contains(state), state.isVideocodagePassed());
		}
	}

	@Test
	public void listRowTellsTheDmsIdAndWhetherSomeoneElseHoldsTheLock() {
		DocumentBean bean = new DocumentBean("a.pdf", new DMSFolderInputWay(), "D1", DocumentState.MISSING_BEAN_ERROR);
		// An unlocked document is not locked by anyone, even with no viewer given.
		DocumentInformation row = bean.toDocumentInformation(null, null);
		assertEquals("D1", row.getIDDMS());
		assertFalse(row.isLockedByOther());
		bean.setLocked(true);
		bean.setUserEditingIDUser("u1");
		// With the lock held by u1, only a viewer with id u1 is not treated as another holder; a
		// different user or a null viewer sees the document as locked by someone else.
		assertFalse(bean.toDocumentInformation(null, user("u1", "alice")).isLockedByOther());
		assertTrue(bean.toDocumentInformation(null, user("u2", "bob")).isLockedByOther());
		assertTrue(bean.toDocumentInformation(null, null).isLockedByOther());
	}
}
