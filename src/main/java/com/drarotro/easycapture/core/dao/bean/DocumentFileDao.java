package com.drarotro.easycapture.core.dao.bean;

import java.io.File;
import java.io.InputStream;

import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;

/** Source files of the documents (GridFS). */
public interface DocumentFileDao {

	/** @return the file with its content, or null */
	DocumentFile getById(String fileId);

	/** @return a temporary copy of the file (the caller deletes it), or null */
	File getTempFileById(String fileId);

	/** @return the id of the new file */
	String save(DocumentFileInfo info, InputStream content);

	void remove(String fileId);
}
