package com.drarotro.easycapture.core.dao.bean;

import java.io.InputStream;

import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;

/** Page images of the source files (GridFS), one per file and page (from 0). */
public interface DocumentImageDao {

	/** @return the image of this page of this file, or null */
	DocumentFile getById(String fileId, int page);

	/** Stores the image of this page of this file in place of the one stored. @return its id */
	String save(DocumentFileInfo info, InputStream content, String fileId, int page);

	/** Removes one image, by its own id. */
	void remove(String imageId);

	/** Removes every image of this file. */
	void removeByFileID(String fileId);
}
