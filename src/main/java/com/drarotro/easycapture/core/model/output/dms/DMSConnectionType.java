package com.drarotro.easycapture.core.model.output.dms;

/**
 * How the server authenticates to the DMS: with an API key, or with a login and a password.
 */
public enum DMSConnectionType {
	API_Key, Login
}
