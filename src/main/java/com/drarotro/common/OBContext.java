package com.drarotro.common;

/** Context in which a clientID is generated: an interactive login or a web-service call. */
public enum OBContext {
	UNIQUE_ID, WEBSERVICE
}
