/*
 * Adds to an export result the file the bundle was written in, its content type and the file name
 * to send it under.
 */
package com.drarotro.easycapture.core.services.accounting.export;

import java.io.File;

import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;

/** A bundle the server wrote in a file, sent back to the client. */
public class ExportedBundleFile extends ExportedBundle {

	private final File file;
	private final String contentType;
	private final String fileName;

	public ExportedBundleFile(AccountEntryBundle bundle, File file, String contentType, String fileName) {
		// The exported flag is fixed to true, so a file result always counts as exported.
		super(bundle, true);
		this.file = file;
		this.contentType = contentType;
		this.fileName = fileName;
	}

	public File getFile() {
		return file;
	}

	public String getContentType() {
		return contentType;
	}

	public String getFileName() {
		return fileName;
	}
}
