/*
 * Starts an in-memory MongoDB server on a free local port before each test, points the application
 * configuration and its Mongo factory at it, and shuts the server down after. One test checks that
 * the shared connection status follows the server's state. It then checks that CheckAction answers
 * 500 with a MONGODB_CONNEXION_REFUSED error while the database is down. The other test checks
 * that taking a client seat is refused both with no stored licence and with a stored licence that
 * cannot be verified.
 */
package com.drarotro.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.drarotro.common.LicenceResult;
import com.drarotro.common.MongoDBStatus;
import com.drarotro.common.OBContext;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.core.dao.licence.mongoImpl.LicencesInfoDAOmongoImpl;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.typesafe.config.ConfigFactory;

import controllers.authentication.CheckAction;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import play.libs.Json;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;
import play.test.Helpers;

/** MongoDB reached (or not) through the application's own connection, on an in-process server of this test. */
public class AppMongoDatabaseTest {

	private MongoServer server;

	@Before
	public void connect() {
		server = new MongoServer(new MemoryBackend());
		InetSocketAddress address = server.bind();
		// The configuration is rebuilt from the protocol, host and port of the server just bound,
		// so the factory created on the next line connects to it and not to any configured
		// database.
		ConfigurationFactory.getInstance().setEnvironnement(ConfigFactory.parseString("tools.data.mongodb.protocol = \"mongodb://\"\n"
				+ "tools.data.mongodb.url = \"" + address.getHostString() + "\"\ntools.data.mongodb.port = " + address.getPort()), null);
		MongoUtil.createMongoFactory(ConfigurationFactory.getInstance().getConfiguration());
	}

	@After
	public void stop() {
		server.shutdownNow();
	}

	@Test
	public void connectionStatusFollowsTheServerAndCheckActionRefusesWhenDown() throws Exception {
		AppMongoDatabase db = MongoUtil.getAppMongoDatabase();
		// The status lives in the shared singleton, so it is reset first; the CONNECTED assertion
		// then shows that checkDbConnection set it, not an earlier test.
		SharedVariables.getInstance().setMongodbStatus(MongoDBStatus.NOT_CONNECTED);
		db.checkDbConnection();
		assertEquals(MongoDBStatus.CONNECTED, SharedVariables.getInstance().getMongodbStatus());

		// Stopping the server mid-test makes the next check fail to reach it, which must flip the
		// shared status to NOT_CONNECTED.
		server.shutdownNow();
		db.checkDbConnection();
		assertEquals(MongoDBStatus.NOT_CONNECTED, SharedVariables.getInstance().getMongodbStatus());

		SharedVariables.getInstance().setJvm64(true);
		CheckAction action = new CheckAction();
		// The delegate always answers 200, so a 500 result can only come from CheckAction itself
		// refusing before the delegate runs.
		action.delegate = new Action.Simple() {
			@Override
			public CompletionStage<Result> call(Http.Request req) {
				return CompletableFuture.completedFuture(Results.ok());
			}
		};
		Result result = action.call(new Http.RequestBuilder().build()).toCompletableFuture().get();
		assertEquals(500, result.status());
		JsonNode error = Json.parse(Helpers.contentAsString(result));
		assertEquals("MONGODB_CONNEXION_REFUSED", error.get("type").asText());
	}

	@Test
	public void seatCheckRefusesWithoutAValidLicence() throws Exception {
		SharedVariables shared = SharedVariables.getInstance();
		OBUser user = new CaptureUser("u", "p");
		String clientID = shared.getGeneratedID(user, OBContext.UNIQUE_ID);
		assertEquals(LicenceResult.NO_LICENCE, shared.increaseNbClient(clientID, "", user));

		// A stored licence nothing can verify is refused too, however many seats it claims.
		LicenceInfo claimed = new LicenceInfo();
		claimed.setActivationKey("ANY-KEY");
		claimed.setNbMaxClient(10);
		LicencesInfo stored = new LicencesInfo();
		stored.getLicences().add(claimed);
		new LicencesInfoDAOmongoImpl(MongoUtil.getAppMongoDatabase()).save(stored);
		assertEquals(LicenceResult.INVALID_LICENCE, shared.increaseNbClient(clientID, "", user));
		// The refused request leaves no user recorded as connected under that client id.
		assertNull(shared.getUserAlreadyConnected(clientID, ""));
	}
}
