/*
 * Checks only the credentials, with no client ID, licence or connection count involved. After the
 * environment check it decodes the Authorization header and asks UserService for the user. A found
 * user is attached under OBAttrs.USER and the wrapped action runs; a missing header, undecodable
 * credentials or a null user all give a bare 401.
 */
package controllers.authentication;

import com.google.inject.Inject;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.user.UserService;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

public class SimpleCheckAuthenticationAction extends Action.Simple {

	private final UserService userService;

	@Inject
	public SimpleCheckAuthenticationAction(final UserService pUserService) {
		this.userService = pUserService;
	}

	@Override
	public CompletionStage<Result> call(Http.Request req) {
		final CompletionStage<Result> refused = CheckAction.refuse();
		if (refused != null) {
			return refused;
		}
		final Map<String, String> userInfos = BasicAuthenticationAction.getUserInformations(req);
		if (userInfos != null) {
			final OBUser user = this.userService.checkUserAuthentication(userInfos.get(BasicAuthenticationAction.USERNAME), userInfos.get(BasicAuthenticationAction.PASSWORD));

			if (user != null) {
				req = req.addAttr(OBAttrs.USER, user);
				return this.delegate.call(req);
			}
		}

		return CompletableFuture.completedFuture(Action.unauthorized());
	}
}
