/*
 * STAND-IN FOR A MONGODB SERVER. No MongoDB server is available on these machines: this launcher
 * starts mongo-java-server (in-memory backend, data lost at exit) where conf/application.conf says
 * the server is, so the program can run against it.
 */
package stubs.mongo;

import java.net.InetSocketAddress;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/** Starts an in-memory MongoDB stand-in on tools.data.mongodb.url / tools.data.mongodb.port and stays up until killed. */
public final class MongoStandIn {

	private MongoStandIn() {
	}

	public static void main(String[] args) throws InterruptedException {
		Config config = ConfigFactory.load();
		String host = config.getString("tools.data.mongodb.url");
		int port = config.getInt("tools.data.mongodb.port");
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(new InetSocketAddress(host, port));
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		System.out.println("MongoDB stand-in (mongo-java-server, in memory) listening on " + host + ":" + port);
		Thread.currentThread().join();
	}
}
