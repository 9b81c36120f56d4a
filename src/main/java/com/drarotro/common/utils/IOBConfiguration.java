package com.drarotro.common.utils;

/** Read access to the application settings. */
public interface IOBConfiguration {

	/** @return the value, or null when the key is absent */
	String getString(String key);

	String getString(String key, String def);

	/** @throws com.typesafe.config.ConfigException when the key is absent or not a number */
	int getInt(String key);

	int getInt(String key, int def);

	long getLong(String key, long def);

	/** @return the list (or comma-separated text) of the key, an empty array when the key is absent */
	String[] getStringArray(String key);
}
