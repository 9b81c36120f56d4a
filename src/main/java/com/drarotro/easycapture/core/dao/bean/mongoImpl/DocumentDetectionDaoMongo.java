/*
 * Stores per-page detection records (RPage) and searches their text. save, getPage and removePage
 * all match on the pair documentBeanId and numPage. The two searches return distinct document ids,
 * and the second one looks only among the given ids.
 */
package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import java.util.List;
import java.util.regex.Pattern;

import org.jongo.MongoCollection;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class DocumentDetectionDaoMongo implements DocumentDetectionDao {

	public static final String COLLECTION = "DOCUMENT_DETECTION_COLLECTION";

	private final MongoCollection collection;

	@Inject
	public DocumentDetectionDaoMongo(@Named("mongo.db") AppMongoDatabase db) {
		this.collection = db.get(COLLECTION);
	}

	@Override
	public void save(RPage page) {
		// Upsert on the pair: a second save of the same document and page overwrites the first
		// record instead of adding a duplicate.
		collection.update("{documentBeanId: #, numPage: #}", page.getDocumentBeanId(), page.getNumPage()).upsert().with(page);
	}

	@Override
	public RPage getPage(String documentId, int numPage) {
		return collection.findOne("{documentBeanId: #, numPage: #}", documentId, numPage).as(RPage.class);
	}

	@Override
	public void removePage(String documentId, int numPage) {
		collection.remove("{documentBeanId: #, numPage: #}", documentId, numPage);
	}

	@Override
	public Iterable<String> getDocumentIfContains(String text) {
		// Pattern.quote makes the text literal and 'i' ignores case, so "a.b" finds "A.B" but not
		// "axb".
		return collection.distinct("documentBeanId").query("{text: {$regex: #, $options: 'i'}}", Pattern.quote(text)).as(String.class);
	}

	@Override
	public Iterable<String> getDocumentIfContains(String text, List<String> documentIds) {
		return collection.distinct("documentBeanId")
				.query("{documentBeanId: {$in: #}, text: {$regex: #, $options: 'i'}}", documentIds, Pattern.quote(text)).as(String.class);
	}
}
