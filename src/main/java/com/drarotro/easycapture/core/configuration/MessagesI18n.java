package com.drarotro.easycapture.core.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import play.Logger;

/** The application's texts (folder names, log messages), read from the "messages" file of the classpath (conf/messages). */
@Singleton
public class MessagesI18n {
	private static final Logger.ALogger logger = Logger.of(MessagesI18n.class);
	static final String RESOURCE = "messages";

	private final Properties messages = new Properties();

	@Inject
	public MessagesI18n() {
		try (InputStream in = MessagesI18n.class.getClassLoader().getResourceAsStream(RESOURCE)) {
			if (in == null) {
				logger.error("No " + RESOURCE + " file in the classpath");
			} else {
				messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			logger.error("Can't read " + RESOURCE, e);
		}
	}

	/** @return the text of the key, or the key itself when it has none */
	public String getMessage(String key) {
		return messages.getProperty(key, key);
	}
}
