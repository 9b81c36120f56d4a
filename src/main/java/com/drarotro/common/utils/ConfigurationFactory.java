package com.drarotro.common.utils;

import java.io.File;
import java.util.Arrays;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueType;

import play.Environment;

/**
 * Holds the application's configuration (pushed by every Guice module, in any order) and loads the
 * extra configuration files kept beside it.
 */
public class ConfigurationFactory {

	/** Classpath name of the folder-output settings (decimal separator, XSL paths, date format). */
	static final String OUTPUT_CONF_FILE = "output.conf";

	private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

	private Config config = ConfigFactory.empty();
	private Environment environment;

	public static ConfigurationFactory getInstance() {
		return INSTANCE;
	}

	public synchronized void setEnvironnement(Config config, Environment environment) {
		this.config = config;
		this.environment = environment;
	}

	public synchronized IOBConfiguration getConfiguration() {
		return new OBConfiguration(config);
	}

	/** Loads a configuration file of the classpath, its substitutions resolved with the system environment. */
	public IOBConfiguration getConfWithEnv(String confFile) {
		ClassLoader loader = environment != null ? environment.classLoader() : getClass().getClassLoader();
		return new OBConfiguration(ConfigFactory.parseResourcesAnySyntax(loader, confFile).resolve());
	}

	public String getOutputConfFileInClasspath() {
		return OUTPUT_CONF_FILE;
	}

	/** @return the absolute path of the configuration folder ("conf" under the application root) */
	public String getBaseConfigPath() {
		File conf = environment != null ? environment.getFile("conf") : new File("conf");
		return conf.getAbsolutePath();
	}

	/** IOBConfiguration over a Typesafe Config. */
	private static class OBConfiguration implements IOBConfiguration {
		private final Config config;

		OBConfiguration(Config config) {
			this.config = config;
		}

		@Override
		public String getString(String key) {
			return config.hasPath(key) ? config.getString(key) : null;
		}

		@Override
		public String getString(String key, String def) {
			return config.hasPath(key) ? config.getString(key) : def;
		}

		@Override
		public int getInt(String key) {
			return config.getInt(key);
		}

		@Override
		public int getInt(String key, int def) {
			return config.hasPath(key) ? config.getInt(key) : def;
		}

		@Override
		public long getLong(String key, long def) {
			return config.hasPath(key) ? config.getLong(key) : def;
		}

		@Override
		public String[] getStringArray(String key) {
			if (!config.hasPath(key)) {
				return new String[0];
			}
			if (config.getValue(key).valueType() == ConfigValueType.LIST) {
				return config.getStringList(key).toArray(new String[0]);
			}
			return Arrays.stream(config.getString(key).split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
		}
	}
}
