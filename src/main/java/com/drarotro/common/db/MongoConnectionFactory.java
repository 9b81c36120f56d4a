package com.drarotro.common.db;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;

/** The client of the MongoDB server at protocol + host + ":" + port (e.g. "mongodb://127.0.0.1:27017"). */
public class MongoConnectionFactory {

	/** How long a request waits for an unreachable server before failing. */
	static final int SERVER_TIMEOUT_MS = 3000;

	private final MongoClient client;

	public MongoConnectionFactory(String protocol, String host, int port) {
		MongoClientOptions.Builder options = MongoClientOptions.builder().serverSelectionTimeout(SERVER_TIMEOUT_MS).connectTimeout(SERVER_TIMEOUT_MS);
		this.client = new MongoClient(new MongoClientURI(protocol + host + ":" + port, options));
	}

	public MongoClient getClient() {
		return client;
	}

	public void close() {
		client.close();
	}
}
