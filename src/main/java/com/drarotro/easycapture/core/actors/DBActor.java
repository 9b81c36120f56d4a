/*
 * Handles each DbExportResult message by dumping the Mongo database to files and recording
 * progress and outcome on that same object. export creates the folder, asks archiveQueries for a
 * filter per archived collection, then walks every collection name and hands the filter to write,
 * which streams the matching documents and counts them. archiveQueries first reads the selected
 * documents for their ids and file ids, then the page images of those files, so the detection and
 * GridFS filters depend on that lookup. Any failing step ends in finish with FAILED; otherwise
 * finish records DONE.
 */
package com.drarotro.easycapture.core.actors;

import akka.actor.AbstractActor;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.accounting.mongoImpl.AccountEntryBundleDAOMongo;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentBeanDaoMongo;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentDetectionDaoMongo;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentFileDaoMongo;
import com.drarotro.easycapture.core.dao.bean.mongoImpl.DocumentImageDaoMongo;
import com.drarotro.easycapture.core.dao.logs.mongoImpl.LogDAOMongoImpl;
import com.drarotro.easycapture.core.services.db.DbExportResult;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

import play.Logger;

/**
 * Writes a database export into a new folder "<database>_<date>" of the export folder: one file "<collection>.json"
 * per collection, one document a line in MongoDB extended JSON (as mongoimport reads it). Every collection is written
 * but the archives, written only when asked: the logs; the entry bundles created up to the date given; the documents
 * created up to the date given, with their files, page images and OCR pages. Bundles and documents are those of the
 * buyer when one is given.
 */
public class DBActor extends AbstractActor {

	private static final Logger.ALogger logger = Logger.of(DBActor.class);
	/**
	 * Extended mode keeps BSON types such as ObjectId and dates typed in the output, so they come
	 * back with their types on reimport.
	 */
	private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();
	/**
	 * GridFS suffixes: a bucket keeps its file descriptors in "<bucket>.files" and the content in
	 * "<bucket>.chunks", linked by files_id.
	 */
	private static final String FILES = ".files";
	private static final String CHUNKS = ".chunks";

	private final AppMongoDatabase database;

	@Inject
	public DBActor(@Named("mongo.db") AppMongoDatabase database) {
		this.database = database;
	}

	@Override
	public Receive createReceive() {
		return receiveBuilder().match(DbExportResult.class, this::export).build();
	}

	private void export(DbExportResult export) {
		try {
			// A blank or missing folder fails before anything is created, and the catch below
			// reports this message as FAILED.
			if (export.getExportFolder() == null || export.getExportFolder().trim().isEmpty()) {
				throw new IOException("No export folder given");
			}
			MongoDatabase db = database.getMongoDatabase();
			// Millisecond resolution keeps two exports started in the same second apart;
			// createDirectories also makes missing parents.
			Path folder = Paths.get(export.getExportFolder().trim(), db.getName() + "_" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()));
			Files.createDirectories(folder);
			export.setExportPath(folder.toAbsolutePath().toString());
			Map<String, Document> archives = archiveQueries(db, export);
			Map<String, Long> written = new LinkedHashMap<>();
			for (String name : db.listCollectionNames()) {
				if (name.startsWith("system.")) {
					continue;
				}
				// A collection without an archive entry gets an empty filter, which selects all
				// documents. An entry mapped to null skips it, which is why containsKey is used
				// rather than a null check on get.
				Document query = archives.containsKey(name) ? archives.get(name) : new Document();
				if (query != null) {
					written.put(name, write(db, name, query, folder.resolve(name + ".json")));
					// A fresh copy is published after each collection, so a reader sees progress
					// without touching the map still being filled.
					export.setExportedCollections(new LinkedHashMap<>(written));
				}
			}
			finish(export, DbExportResult.STATE.DONE);
		} catch (IOException | RuntimeException e) {
			logger.error("Database export failed", e);
			// Some exceptions have no message; toString still gives their class.
			export.setError(e.getMessage() != null ? e.getMessage() : e.toString());
			finish(export, DbExportResult.STATE.FAILED);
		}
	}

	/** The state is set last: a reader that sees it sees the rest. */
	private static void finish(DbExportResult export, DbExportResult.STATE state) {
		export.setEndDate(new Date());
		export.setState(state);
	}

	/** The query of each archived collection, null for one not to write. */
	private static Map<String, Document> archiveQueries(MongoDatabase db, DbExportResult export) {
		Map<String, Document> queries = new HashMap<>();
		queries.put(LogDAOMongoImpl.COLLECTION, export.getArchiveLogs() ? new Document() : null);
		Document bundles = null;
		if (export.getArchiveBundles()) {
			bundles = new Document();
			if (export.getBundlesDateTo() != null) {
				// The bound is epoch milliseconds, not a BSON date, so it matches only numeric
				// creationDate values.
				bundles.append("creationDate", new Document("$lte", export.getBundlesDateTo().getTime()));
			}
			if (given(export.getBuyerID())) {
				bundles.append("buyerID", export.getBuyerID());
			}
		}
		queries.put(AccountEntryBundleDAOMongo.COLLECTION, bundles);
		Document docs = null;
		List<String> docIDs = new ArrayList<>();
		List<ObjectId> fileIDs = new ArrayList<>();
		List<ObjectId> imageIDs = new ArrayList<>();
		if (export.getArchiveDocs()) {
			docs = new Document();
			if (export.getDocsDateTo() != null) {
				docs.append("creation", new Document("$lte", export.getDocsDateTo().getTime()));
			}
			if (given(export.getBuyerID())) {
				// When the id doesn't convert to an ObjectId, the raw string is matched instead.
				ObjectId buyer = AMongoDAO.toObjectId(export.getBuyerID());
				docs.append("buyer._id", buyer != null ? buyer : export.getBuyerID());
			}
			try (MongoCursor<Document> cursor = db.getCollection(DocumentBeanDaoMongo.COLLECTION).find(docs).projection(new Document("fileId", 1)).iterator()) {
				while (cursor.hasNext()) {
					Document doc = cursor.next();
					docIDs.add(doc.get("_id").toString());
					// fileId may be missing; Objects.toString turns that into null, and such
					// documents add no file.
					ObjectId fileID = AMongoDAO.toObjectId(Objects.toString(doc.get("fileId"), null));
					if (fileID != null) {
						fileIDs.add(fileID);
					}
				}
			}
			// The images' metadata is matched against the hex text of the file ids, not against
			// the ObjectIds.
			List<String> fileIDTexts = new ArrayList<>();
			fileIDs.forEach(f -> fileIDTexts.add(f.toHexString()));
			db.getCollection(DocumentImageDaoMongo.BUCKET + FILES).find(in("metadata.fileId", fileIDTexts)).projection(new Document("_id", 1))
					.forEach((java.util.function.Consumer<Document>) image -> imageIDs.add(image.getObjectId("_id")));
		}
		queries.put(DocumentBeanDaoMongo.COLLECTION, docs);
		// With archives off, every related collection is skipped. With them on but no document
		// matching, the $in lists are empty, so the files are created but hold no documents.
		queries.put(DocumentDetectionDaoMongo.COLLECTION, docs == null ? null : in("documentBeanId", docIDs));
		queries.put(DocumentFileDaoMongo.BUCKET + FILES, docs == null ? null : in("_id", fileIDs));
		queries.put(DocumentFileDaoMongo.BUCKET + CHUNKS, docs == null ? null : in("files_id", fileIDs));
		queries.put(DocumentImageDaoMongo.BUCKET + FILES, docs == null ? null : in("_id", imageIDs));
		queries.put(DocumentImageDaoMongo.BUCKET + CHUNKS, docs == null ? null : in("files_id", imageIDs));
		return queries;
	}

	private static long write(MongoDatabase db, String collection, Document query, Path file) throws IOException {
		long count = 0;
		// Both resources close even when writing fails; the partial file stays and the IOException
		// reaches export's catch.
		try (BufferedWriter out = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
			 MongoCursor<Document> cursor = db.getCollection(collection).find(query).iterator()) {
			while (cursor.hasNext()) {
				out.write(cursor.next().toJson(JSON));
				out.newLine();
				count++;
			}
		}
		return count;
	}

	private static Document in(String field, List<?> values) {
		return new Document(field, new Document("$in", values));
	}

	/**
	 * A whitespace-only buyer id counts as not given, so every buyer is exported.
	 */
	private static boolean given(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
