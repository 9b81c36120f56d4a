package controllers.authentication;

import com.drarotro.common.MongoDBStatus;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.MongoUtil;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import models.request.CaptureError;
import models.request.ERROR_TYPE;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Runs before each authentication action and refuses service with 500 and a CaptureError body when
 * the environment is unusable.
 */
public class CheckAction extends Action.Simple {

	@Override
	public CompletionStage<Result> call(final Http.Request req) {
		final CompletionStage<Result> refused = refuse();
		return refused != null ? refused : this.delegate.call(req);
	}

	/**
	 * The refusal when the environment is unusable, else null. The authentication actions call it
	 * themselves: Play reads @With on controllers only, not on an action's own call method.
	 */
	public static CompletionStage<Result> refuse() {
		// check that the app is connected to mongodb
		MongoUtil.getAppMongoDatabase().checkDbConnection();

		// check that the jvm is a 64 one
		if (!SharedVariables.getInstance().isJvm64()) {
			return CompletableFuture.completedFuture(Action.internalServerError(Json.toJson(new CaptureError("Server jvm is not a 64 model, please correct environment and restart server",
					ERROR_TYPE.JVM_NOT_64))));
		}

		// mongodb not connected
		else if (SharedVariables.getInstance().getMongodbStatus() != MongoDBStatus.CONNECTED) {
			return CompletableFuture.completedFuture(Action.internalServerError(Json.toJson(new CaptureError("Can't connect to MongoDB", ERROR_TYPE.MONGODB_CONNEXION_REFUSED))));
		}
		return null;
	}
}
