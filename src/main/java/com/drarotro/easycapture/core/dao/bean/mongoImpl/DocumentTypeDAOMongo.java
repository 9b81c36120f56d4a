/*
 * Gives AMongoDAO's inherited operations over DocumentType records kept in
 * DOCUMENT_TYPE_COLLECTION, with the database Guice injects under the name "mongo.db".
 */
package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.template.DocumentType;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class DocumentTypeDAOMongo extends AMongoDAO<DocumentType> implements DocumentTypeDAO {

	public static final String COLLECTION = "DOCUMENT_TYPE_COLLECTION";

	@Inject
	public DocumentTypeDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, DocumentType.class);
	}
}
