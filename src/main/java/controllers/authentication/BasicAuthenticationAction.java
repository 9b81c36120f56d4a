/*
 * Authenticates a request from its Authorization header and lets it through only when the licence
 * check passes. call first asks CheckAction.refuse whether the environment is unusable. It then
 * decodes the credentials with getUserInformations and takes the connected user cached for the
 * clientID and consoleID headers, or asks UserService for one. Finally it hands that user to
 * checkLicenceAndUserInformation, which answers 401 or 400, or passes the request to the wrapped
 * action with the user and client ID attached. The other authentication actions reuse both static
 * methods.
 */
package controllers.authentication;

import com.google.inject.Inject;
import com.drarotro.common.LicenceResult;
import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.user.UserService;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.Logger;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

public class BasicAuthenticationAction extends Action.Simple {
	private static final String AUTHORIZATION = "authorization";

	/**
	 * Keys of the map returned by getUserInformations; the other actions read the credentials with
	 * these same keys.
	 */
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	private static final Logger.ALogger logger = Logger.of(BasicAuthenticationAction.class);

	private final UserService userService;

	@Inject
	public BasicAuthenticationAction(final UserService pUserService) {
		this.userService = pUserService;
	}

	/**
	 * Technical authentication: check username / password.
	 */
	@Override
	public CompletionStage<Result> call(final Http.Request req) {
		final CompletionStage<Result> refused = CheckAction.refuse();
		if (refused != null) {
			return refused;
		}
		final Map<String, String> userInfos = getUserInformations(req);
		if (userInfos != null) {
			// A missing header becomes an empty string, and an empty clientID makes
			// checkLicenceAndUserInformation answer 400.
			final String consoleID = req.header("consoleID").orElse("");
			final String clientID = req.header("clientID").orElse("");

			SharedVariables.cleanClientRegistered();
			OBUser user = SharedVariables.getInstance().getUserAlreadyConnected(clientID, consoleID);

			// Only hit the user service when no connected user is cached for this clientID and
			// consoleID pair, or when the credentials are not those of the cached user.
			if (user == null || !user.getLogin().equals(userInfos.get(USERNAME)) || !user.checkPassword(userInfos.get(PASSWORD))) {
				user = this.userService.checkUserAuthentication(userInfos.get(USERNAME), userInfos.get(PASSWORD));
			}

			return checkLicenceAndUserInformation(req, clientID, consoleID, user, this.delegate);

		}
		// Reached when there is no Authorization header, or when it does not decode into exactly
		// two parts.
		return CompletableFuture.completedFuture(Action.unauthorized());
	}

	/**
	 * A null or empty clientID gives 400. A null user, or a clientID that fails
	 * decryptAndVerifyClientID, stays INVALID_USER and increaseNbClient is never called. Otherwise
	 * increaseNbClient picks the outcome.
	 */
	public static CompletionStage<Result> checkLicenceAndUserInformation(Http.Request req, final String clientID, final String consoleID, final OBUser user, final Action<?> delegate) {
		if ((clientID != null) && !clientID.isEmpty()) {
			LicenceResult result = LicenceResult.INVALID_USER;
			if ((user != null) && SharedVariables.getInstance().decryptAndVerifyClientID(clientID, user)) {
				result = SharedVariables.getInstance().increaseNbClient(clientID, consoleID, user);
			}
			switch (result) {
			case INVALID_LICENCE:
				return CompletableFuture.completedFuture(Action.unauthorized("INVALID_LICENCE"));
			case NO_LICENCE:
				return CompletableFuture.completedFuture(Action.unauthorized("NO_LICENCE"));
			case INVALID_USER:
				return CompletableFuture.completedFuture(Action.unauthorized("INVALID_USER"));
			case OK:
				// Only the OK case reaches the delegate, which receives the user and client ID as
				// typed OBAttrs attributes for later code to read.
				req = req.addAttr(OBAttrs.USER, user).addAttr(OBAttrs.CLIENT_ID, clientID);
				return delegate.call(req);
			case TOO_MANY_CONNECTION:
				return CompletableFuture.completedFuture(Action.unauthorized("TOO_MANY_CONNECTION"));
			default:

				// Any other LicenceResult value is reported as an invalid licence.
				return CompletableFuture.completedFuture(Action.unauthorized("INVALID_LICENCE"));
			}

		}
		return CompletableFuture.completedFuture(Action.badRequest("Bad Id : " + clientID));
	}

	public static Map<String, String> getUserInformations(final Http.Request req) {
		final String authHeader = req.header(AUTHORIZATION).orElse("");
		if (authHeader.isEmpty()) {
			return null;
		} else {
			String[] credString;
			try {
				// Drops the first six characters, the length of the "Basic " scheme prefix; a
				// shorter header throws here and is caught below, giving null.
				final String auth = authHeader.substring(6);
				final byte[] decodedAuth = Base64.getDecoder().decode(auth);
				// For example "alice:pw" gives ["alice", "pw"]. A password containing a colon
				// gives three parts, and an empty password gives one because split drops trailing
				// empty strings; both end as null below.
				credString = new String(decodedAuth, "ISO-8859-1").split(":"); // 2 elements: [0]=username, [1]=password
			} catch (final Exception e) {
				logger.error("Can not decode user authentication string", e);
				return null;
			}

			if ((credString == null) || (credString.length != 2)) {
				return null;
			} else {
				final String username = credString[0];
				final String password = credString[1];

				if ((username == null) || (password == null)) {
					return null;
				} else {
					final Map<String, String> result = new HashMap<>();
					result.put(USERNAME, username);
					result.put(PASSWORD, password);

					return result;
				}

			}
		}
	}
}
