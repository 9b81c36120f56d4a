/*
 * Stores page images of document files in the DOCUMENT_IMAGE GridFS bucket, each tagged in its
 * metadata with the owning file id and page number. save first removes the images already stored
 * for that file and page, so saves do not pile up images for the pair that getById reads.
 * removeByFileID clears every page of a file, while remove deletes one image by its own id.
 */
package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import java.io.InputStream;
import java.util.ArrayList;

import org.bson.Document;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.mongodb.client.gridfs.model.GridFSFile;

public class DocumentImageDaoMongo implements DocumentImageDao {

	/** GridFS bucket: collections DOCUMENT_IMAGE.files and DOCUMENT_IMAGE.chunks; metadata fileId and page. */
	public static final String BUCKET = "DOCUMENT_IMAGE";
	private static final String FILE_ID = "fileId";
	private static final String PAGE = "page";

	private final GridFSStore store;

	@Inject
	public DocumentImageDaoMongo(@Named("mongo.db") AppMongoDatabase db) {
		this.store = new GridFSStore(db, BUCKET);
	}

	private static Document ofPage(String fileId, int page) {
		// Queries need the "metadata." prefix because GridFS nests upload metadata under that
		// field, while save writes the bare keys.
		return new Document("metadata." + FILE_ID, fileId).append("metadata." + PAGE, page);
	}

	@Override
	public DocumentFile getById(String fileId, int page) {
		return store.read(store.bucket.find(ofPage(fileId, page)).first());
	}

	@Override
	public String save(DocumentFileInfo info, InputStream content, String fileId, int page) {
		deleteAll(ofPage(fileId, page));
		return store.save(info, content, new Document(FILE_ID, fileId).append(PAGE, page)).toHexString();
	}

	@Override
	public void remove(String imageId) {
		store.delete(AMongoDAO.toObjectId(imageId));
	}

	@Override
	public void removeByFileID(String fileId) {
		deleteAll(new Document("metadata." + FILE_ID, fileId));
	}

	private void deleteAll(Document query) {
		// Collects every match before deleting each one by id; when nothing matches, nothing is
		// deleted.
		store.bucket.find(query).into(new ArrayList<GridFSFile>()).forEach(image -> store.delete(image.getObjectId()));
	}
}
