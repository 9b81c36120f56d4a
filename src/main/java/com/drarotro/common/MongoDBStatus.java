package com.drarotro.common;

/** Result of the last MongoDB connection check. */
public enum MongoDBStatus {
	CONNECTED, NOT_CONNECTED
}
