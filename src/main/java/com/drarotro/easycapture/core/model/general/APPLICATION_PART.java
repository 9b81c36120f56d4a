package com.drarotro.easycapture.core.model.general;

/**
 * The parts of the application from which a bulk reinterpretation of documents can be launched.
 */
public enum APPLICATION_PART {
	BUYER, THIRDPART, TEMPLATE, DOCUMENT_TYPE
}
