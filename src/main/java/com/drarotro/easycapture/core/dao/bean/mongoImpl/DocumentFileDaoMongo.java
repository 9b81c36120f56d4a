/*
 * Keeps document files in the DOCUMENT_FILE GridFS bucket through a GridFSStore, addressed by the
 * hex string of their ObjectId. getById loads the whole content into memory, while getTempFileById
 * streams it into a file in the temporary folder. Both go through store.find, so an id it cannot
 * resolve yields null. save returns the new id that the other methods take.
 */
package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.bson.Document;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.common.utils.OBFileUtil;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.mongodb.client.gridfs.model.GridFSFile;

public class DocumentFileDaoMongo implements DocumentFileDao {

	/** GridFS bucket: collections DOCUMENT_FILE.files and DOCUMENT_FILE.chunks. */
	public static final String BUCKET = "DOCUMENT_FILE";

	private final GridFSStore store;

	@Inject
	public DocumentFileDaoMongo(@Named("mongo.db") AppMongoDatabase db) {
		this.store = new GridFSStore(db, BUCKET);
	}

	@Override
	public DocumentFile getById(String fileId) {
		return store.read(store.find(fileId));
	}

	@Override
	public File getTempFileById(String fileId) {
		GridFSFile file = store.find(fileId);
		if (file == null) {
			return null;
		}
		try {
			// Carries the stored name's extension over to the temp file. A stored name "scan.pdf"
			// passes the suffix ".pdf", and a name without an extension passes "" rather than a
			// lone dot.
			String extension = FilenameUtils.getExtension(file.getFilename());
			File temp = OBFileUtil.createFileInTempFolder(fileId, extension.isEmpty() ? "" : "." + extension);
			try (OutputStream out = new FileOutputStream(temp)) {
				store.bucket.downloadToStream(file.getObjectId(), out);
			}
			return temp;
		} catch (IOException e) {
			// A failure while writing the temp file surfaces as DaoDatabaseException.
			throw new DaoDatabaseException("Can't copy the file " + fileId, e);
		}
	}

	@Override
	public String save(DocumentFileInfo info, InputStream content) {
		return store.save(info, content, new Document()).toHexString();
	}

	@Override
	public void remove(String fileId) {
		store.delete(AMongoDAO.toObjectId(fileId));
	}
}
