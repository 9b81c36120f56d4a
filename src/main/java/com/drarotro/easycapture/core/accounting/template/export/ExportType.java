package com.drarotro.easycapture.core.accounting.template.export;

/**
 * Who writes an exported bundle out.
 */
public enum ExportType {
	/** The server writes the file and sends it back. */
	FILE_SERVER_GENERATED,
	/** The client gets the bundle, writes it itself and reports the result (export success / failed). */
	CLIENT_EXPORT
}
