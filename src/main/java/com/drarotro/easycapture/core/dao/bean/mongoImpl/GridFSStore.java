package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.bson.Document;
import org.bson.types.ObjectId;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentFileInfo;
import com.mongodb.MongoGridFSException;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;

/** A GridFS bucket of document files: name, content type (metadata) and bytes. */
class GridFSStore {

	static final String CONTENT_TYPE = "contentType";

	final GridFSBucket bucket;

	GridFSStore(AppMongoDatabase db, String bucketName) {
		this.bucket = GridFSBuckets.create(db.getMongoDatabase(), bucketName);
	}

	/** @return the id of the stored file */
	ObjectId save(DocumentFileInfo info, InputStream content, Document metadata) {
		metadata.append(CONTENT_TYPE, info.getContentType());
		return bucket.uploadFromStream(info.getFilename(), content, new GridFSUploadOptions().metadata(metadata));
	}

	GridFSFile find(String id) {
		ObjectId oid = AMongoDAO.toObjectId(id);
		return oid == null ? null : bucket.find(new Document("_id", oid)).first();
	}

	/** @return the file with all its bytes read, or null */
	DocumentFile read(GridFSFile file) {
		if (file == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bucket.downloadToStream(file.getObjectId(), bytes);
		String contentType = file.getMetadata() != null ? file.getMetadata().getString(CONTENT_TYPE) : null;
		return new DocumentFile(file.getObjectId().toHexString(), file.getFilename(), file.getLength(), contentType,
				new ByteArrayInputStream(bytes.toByteArray()));
	}

	/** Deletes the file; a null or unknown id is ignored. */
	void delete(ObjectId id) {
		if (id == null) {
			return;
		}
		try {
			bucket.delete(id);
		} catch (MongoGridFSException e) {
			// already gone
		}
	}
}
