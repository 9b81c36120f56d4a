package testsupport;

import com.drarotro.easycapture.core.model.users.OBUser;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import controllers.authentication.OBAttrs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import play.Application;
import play.Mode;
import play.inject.guice.GuiceApplicationBuilder;
import play.mvc.Http;
import play.test.Helpers;

/**
 * The program as it joins itself for tests: conf/application.conf with its Guice modules, MongoDB
 * pointed at an in-process mongo-java-server (started once per JVM, emptied by {@link #start}).
 */
public final class TestApp {

	private static MongoServer mongoServer;
	private static InetSocketAddress mongoAddress;

	private TestApp() {
	}

	/** Starts the in-process MongoDB stand-in once and gives its address. */
	public static synchronized InetSocketAddress mongo() {
		if (mongoServer == null) {
			mongoServer = new MongoServer(new MemoryBackend());
			mongoAddress = mongoServer.bind();
		}
		return mongoAddress;
	}

	/** Drops every database of the stand-in. */
	public static void dropDatabases() {
		try (MongoClient client = new MongoClient(new ServerAddress(mongo()))) {
			for (String name : client.listDatabaseNames()) {
				client.dropDatabase(name);
			}
		}
	}

	/** Settings that point the program at the stand-in, with the given ones on top. */
	public static Map<String, Object> settings(Map<String, Object> extra) {
		Map<String, Object> conf = new HashMap<>();
		conf.put("tools.data.mongodb.url", mongo().getHostString());
		conf.put("tools.data.mongodb.port", mongo().getPort());
		conf.putAll(extra);
		return conf;
	}

	/** Starts the program on an empty database. */
	public static Application start(Map<String, Object> extra) {
		dropDatabases();
		Application app = new GuiceApplicationBuilder().configure(settings(extra)).in(Mode.TEST).build();
		Helpers.start(app);
		return app;
	}

	public static Application start() {
		return start(new HashMap<>());
	}

	public static void stop(Application app) {
		if (app != null) {
			Helpers.stop(app);
		}
	}

	/** A request with the user already on it, as the authentication actions leave it. */
	public static Http.Request as(OBUser user, Http.RequestBuilder builder) {
		return builder.attr(OBAttrs.USER, user).build();
	}
}
