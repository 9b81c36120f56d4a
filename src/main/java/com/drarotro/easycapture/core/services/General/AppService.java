/*
 * Works out the application mode once, when the service is constructed, and keeps it for callers.
 */
package com.drarotro.easycapture.core.services.General;

import com.drarotro.common.utils.IOBConfiguration;
import com.google.inject.Inject;

import play.Logger;

/** The application mode, read once from the setting "app.application.mode": VIDEOCODAGE (default) or ACCOUNTING. */
public class AppService {

	private static final Logger.ALogger logger = Logger.of(AppService.class);
	public static final String MODE_KEY = "app.application.mode";
	public static final String VIDEOCODAGE = "VIDEOCODAGE";
	public static final String ACCOUNTING = "ACCOUNTING";

	private final String applicationMode;

	@Inject
	public AppService(IOBConfiguration configuration) {
		// VIDEOCODAGE is passed as the fallback value; surrounding spaces and case are dropped, so
		// " accounting " becomes ACCOUNTING.
		String mode = configuration.getString(MODE_KEY, VIDEOCODAGE).trim().toUpperCase();
		// Any other value, such as BILLING, is logged and replaced by VIDEOCODAGE, so
		// getApplicationMode only ever returns one of the two constants.
		if (!VIDEOCODAGE.equals(mode) && !ACCOUNTING.equals(mode)) {
			logger.warn("Unknown " + MODE_KEY + " '" + mode + "', " + VIDEOCODAGE + " is used");
			mode = VIDEOCODAGE;
		}
		this.applicationMode = mode;
	}

	public String getApplicationMode() {
		return applicationMode;
	}
}
