/*
 * Reads and clears the lines of one transcoding table in TRANSCOD_VALUE_COLLECTION, typed as
 * ATranscodValue; both methods use the same four-field filter.
 */
package com.drarotro.easycapture.core.dao.template.mongoImpl.transcod;

import java.util.List;
import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.template.transcod.TranscodValueDAO;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class TranscodValueDAOMongo extends AMongoDAO<ATranscodValue> implements TranscodValueDAO {

	public static final String COLLECTION = "TRANSCOD_VALUE_COLLECTION";

	@Inject
	public TranscodValueDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, ATranscodValue.class);
	}

	@Override
	public List<ATranscodValue> getTranscodValues(ATranscodValue.CONTEXT_SOURCE context, String idSource, String idParentTemplate, String idExtractor) {
		// Every field must be equal; for a null argument MongoDB also matches a missing field, so
		// a null template id reads the shared table.
		return list(collection.find("{context: #, idSource: #, idParentTemplate: #, idExtractor: #}", context, idSource, idParentTemplate, idExtractor));
	}

	@Override
	public void deleteTranscodValues(ATranscodValue.CONTEXT_SOURCE context, String idSource, String idParentTemplate, String idExtractor) {
		// Deletes all matching documents, the same set getTranscodValues returns.
		collection.remove("{context: #, idSource: #, idParentTemplate: #, idExtractor: #}", context, idSource, idParentTemplate, idExtractor);
	}
}
