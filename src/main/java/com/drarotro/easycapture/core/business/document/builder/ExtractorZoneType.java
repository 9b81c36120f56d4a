package com.drarotro.easycapture.core.business.document.builder;

/** Which part of an index extractor a zone drawn by a user applies to. */
public enum ExtractorZoneType {
	VALUE, MARKER
}
