package com.drarotro.common.utils;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.common.db.MongoConnectionFactory;
import com.typesafe.config.Config;

import play.Environment;

/**
 * The MongoDB connection of the application, made once from the settings
 * tools.data.mongodb.protocol/url/port, on the database named by getDatabaseName.
 */
public final class MongoUtil {

	/** Setting naming the database, DEFAULT_DATABASE when absent; "_test" is added in test mode. */
	static final String DATABASE_KEY = "tools.data.mongodb.database";
	static final String DEFAULT_DATABASE = "capture";

	private static IOBConfiguration configuration;
	private static Config playConfiguration;
	private static Environment environment;
	private static MongoConnectionFactory factory;
	private static AppMongoDatabase database;

	private MongoUtil() {
	}

	public static synchronized void setConfiguration(IOBConfiguration conf) {
		configuration = conf;
	}

	public static synchronized void setPlayConfiguration(Config config) {
		playConfiguration = config;
	}

	public static synchronized void setEnvironment(Environment env) {
		environment = env;
	}

	public static synchronized String getDatabaseName(Environment env) {
		String name = playConfiguration != null && playConfiguration.hasPath(DATABASE_KEY) ? playConfiguration.getString(DATABASE_KEY) : DEFAULT_DATABASE;
		return env != null && env.isTest() ? name + "_test" : name;
	}

	/**
	 * Connects to the server the configuration names (closing a previous connection), opens the
	 * application's database on it and records whether the server answers.
	 */
	public static synchronized MongoConnectionFactory createMongoFactory(IOBConfiguration conf) {
		if (factory != null) {
			factory.close();
		}
		configuration = conf;
		factory = new MongoConnectionFactory(conf.getString("tools.data.mongodb.protocol"), conf.getString("tools.data.mongodb.url"), conf.getInt("tools.data.mongodb.port"));
		database = new AppMongoDatabase(factory, getDatabaseName(environment));
		database.checkDbConnection();
		return factory;
	}

	/** @return the application's database, connecting first from the configuration when not done yet */
	public static synchronized AppMongoDatabase getAppMongoDatabase() {
		if (database == null && configuration != null) {
			createMongoFactory(configuration);
		}
		return database;
	}
}
