/*
 * Runs BasicAuthenticationAction from the injector with its delegate replaced by a stub answering
 * "reached", so every response seen here is produced by the action itself. One user, alice, is
 * saved once for the class, and each call sends a clientID header derived from her, plus an
 * optional Basic authorization header. Every case ends in 401: no or malformed credentials give an
 * empty body, a wrong user or password gives INVALID_USER, and the right ones give NO_LICENCE. The
 * second test registers a client under that id and removes it in finally, so the shared registry
 * is left as it was.
 */
package controllers.authentication;

import static org.junit.Assert.assertEquals;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import com.drarotro.common.OBContext;
import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.model.licence.ClientRegistred;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.Application;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;
import testsupport.TestApp;

/** Credentials are checked against the stored users; good ones still meet the licence gate, which no licence opens. */
public class BasicAuthenticationActionTest {

	private static Application app;
	private static OBUser alice;

	@BeforeClass
	public static void start() {
		app = TestApp.start();
		alice = new CaptureUser("alice", "s3cret");
		app.injector().instanceOf(UserDAO.class).save(alice);
	}

	@AfterClass
	public static void stop() {
		TestApp.stop(app);
	}

	/**
	 * A new action is taken for each call and its delegate field set directly. A null credentials
	 * sends no authorization header at all.
	 */
	private static Result call(String credentials, String clientID) throws Exception {
		BasicAuthenticationAction action = app.injector().instanceOf(BasicAuthenticationAction.class);
		action.delegate = new Action<Void>() {
			@Override
			public CompletionStage<Result> call(Http.Request req) {
				return CompletableFuture.completedFuture(Results.ok("reached"));
			}
		};
		Http.RequestBuilder request = fakeRequest("GET", "/ws/users/getUsers").header("clientID", clientID);
		if (credentials != null) {
			// The header value is "Basic " followed by the Base64 of the ISO-8859-1 bytes of
			// "login:password".
			request.header("authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.ISO_8859_1)));
		}
		// Blocks until the action's completion stage finishes, so the result is final.
		return action.call(request.build()).toCompletableFuture().get();
	}

	@Test
	public void badCredentialsGive401AndGoodOnesMeetTheLicenceGate() throws Exception {
		// Both tests derive the same clientID from alice and OBContext.UNIQUE_ID.
		String clientID = SharedVariables.getInstance().getGeneratedID(alice, OBContext.UNIQUE_ID);
		for (String bad : new String[] {null, "alice:wrong", "bob:s3cret", "alice"}) {
			Result result = call(bad, clientID);
			assertEquals(bad, 401, result.status());
			// Traced: null and "alice" have no colon and expect an empty body, while "alice:wrong"
			// and "bob:s3cret" expect INVALID_USER.
			assertEquals(bad, bad == null || bad.indexOf(':') < 0 ? "" : "INVALID_USER", contentAsString(result));
		}
		Result noLicence = call("alice:s3cret", clientID);
		assertEquals(401, noLicence.status());
		assertEquals("NO_LICENCE", contentAsString(noLicence));
	}

	@Test
	public void aConnectedClientStillNeedsTheCredentialsOfItsUser() throws Exception {
		String clientID = SharedVariables.getInstance().getGeneratedID(alice, OBContext.UNIQUE_ID);
		ClientRegistred connected = new ClientRegistred(clientID, "", alice);
		// The client is added to the shared registry, so it must be removed whatever the
		// assertions do.
		SharedVariables.getClientsRegistered().add(connected);
		try {
			// Being a registered client does not bypass the password check, and the right password
			// still meets the licence gate.
			assertEquals("INVALID_USER", contentAsString(call("alice:wrong", clientID)));
			assertEquals("NO_LICENCE", contentAsString(call("alice:s3cret", clientID)));
		} finally {
			SharedVariables.getClientsRegistered().remove(connected);
		}
	}
}
