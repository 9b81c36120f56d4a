/*
 * Authenticates like BasicAuthenticationAction but without its cache of connected users. After the
 * environment check, the decoded credentials always go to UserService. The resulting user goes to
 * the shared licence check, which answers 401 or 400 or calls the wrapped action with the user and
 * client ID attached.
 */
package controllers.authentication;

import com.google.inject.Inject;
import com.drarotro.common.OBContext;
import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.user.UserService;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

public class LightAuthenticationAction extends Action.Simple {
	private static final String AUTHORIZATION = "authorization";

	private final UserService userService;

	@Inject
	public LightAuthenticationAction(final UserService pUserService) {
		this.userService = pUserService;
	}

	@Override
	public CompletionStage<Result> call(final Http.Request req) {
		final CompletionStage<Result> refused = CheckAction.refuse();
		if (refused != null) {
			return refused;
		}
		final Map<String, String> userInfos = BasicAuthenticationAction.getUserInformations(req);
		if (userInfos != null) {
			final OBUser user = this.userService.checkUserAuthentication(userInfos.get(BasicAuthenticationAction.USERNAME), userInfos.get(BasicAuthenticationAction.PASSWORD));

			String clientID = req.header("clientID").orElse("");
			final String consoleID = req.header("consoleID").orElse("");

			// Without a clientID header, an ID is generated from the user for the web service
			// context instead of being left empty, since an empty ID would get a 400 from the
			// licence check.
			if (clientID.isEmpty()) {
				clientID = SharedVariables.getInstance().getGeneratedID(user, OBContext.WEBSERVICE);
			}

			return BasicAuthenticationAction.checkLicenceAndUserInformation(req, clientID, consoleID, user, this.delegate);
		}
		return CompletableFuture.completedFuture(Action.unauthorized());

	}
}
