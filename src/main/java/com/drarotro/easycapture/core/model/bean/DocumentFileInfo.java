/*
 * Holds a file's name and size, fixed when the object is built, and a content type that is filled
 * in later with setContentType.
 */
package com.drarotro.easycapture.core.model.bean;

/** Name, size and content type of a file to store. */
public class DocumentFileInfo {

	private final String filename;
	private final long fileSize;
	/**
	 * Not final and not set by the constructor, so it stays null until setContentType is called.
	 */
	private String contentType;

	public DocumentFileInfo(String filename, long fileSize) {
		this.filename = filename;
		this.fileSize = fileSize;
	}

	public String getFilename() {
		return filename;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
