/*
 * Checks client ids from the shared singleton. An id generated for one user verifies only against
 * that user and decrypts back to that user's login. An id with one character changed, text that is
 * not an id, or an id generated without a user gives no user and no match.
 */
package com.drarotro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.model.users.OBUser;

public class SharedVariablesTest {

	@Test
	public void clientIdVerifiesForItsUserOnly() {
		SharedVariables shared = SharedVariables.getInstance();
		OBUser alice = new CaptureUser("alice", "a");
		alice.setId("5f0000000000000000000001");
		OBUser bob = new CaptureUser("bob", "b");
		bob.setId("5f0000000000000000000002");

		String clientID = shared.getGeneratedID(alice, OBContext.UNIQUE_ID);
		assertTrue(shared.decryptAndVerifyClientID(clientID, alice));
		assertFalse(shared.decryptAndVerifyClientID(clientID, bob));
		assertEquals("alice", shared.decryptClientID(clientID).getLogin());

		// Forged or altered ids give no user.
		char[] altered = clientID.toCharArray();
		// Sets the middle character to 'A', or to 'B' when it already is 'A', so the altered id
		// always differs from the generated one in exactly one place.
		altered[altered.length / 2] = altered[altered.length / 2] == 'A' ? 'B' : 'A';
		assertNull(shared.decryptClientID(new String(altered)));
		assertFalse(shared.decryptAndVerifyClientID("not-an-id", alice));
		assertFalse(shared.decryptAndVerifyClientID(shared.getGeneratedID(null, OBContext.WEBSERVICE), alice));
	}
}
