package com.drarotro.easycapture.core.model.bean;

import java.io.IOException;
import java.io.InputStream;

/** A stored file (a document or a page image) with its content. */
public class DocumentFile {

	private String id;
	private String filename;
	private long fileSize;
	private String contentType;
	private InputStream content;

	public DocumentFile(String id, String filename, long fileSize, String contentType, InputStream content) {
		this.id = id;
		this.filename = filename;
		this.fileSize = fileSize;
		this.contentType = contentType;
		this.content = content;
	}

	public String getId() {
		return id;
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

	/** The content stream; whoever reads it closes it. */
	public InputStream getContent() throws IOException {
		return content;
	}

	public void setContent(InputStream content) {
		this.content = content;
	}
}
