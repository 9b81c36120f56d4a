/*
 * Reads and clears the override lines of one transcoding table in
 * OVERRIDE_TRANSCOD_VALUE_COLLECTION, a table being the documents that share context, source id,
 * parent template id and extractor id.
 */
package com.drarotro.easycapture.core.dao.template.mongoImpl.transcod;

import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import java.util.List;
import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.template.transcod.OverrideTranscodValueDAO;
import com.drarotro.easycapture.core.business.document.builder.transcoder.override.OverrideTranscodValue;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class OverrideTranscodValueDAOMongo extends AMongoDAO<OverrideTranscodValue> implements OverrideTranscodValueDAO {

	public static final String COLLECTION = "OVERRIDE_TRANSCOD_VALUE_COLLECTION";

	@Inject
	public OverrideTranscodValueDAOMongo(@Named("mongo.db") AppMongoDatabase db) {
		super(db, COLLECTION, OverrideTranscodValue.class);
	}

	@Override
	public List<OverrideTranscodValue> getOverrides(ATranscodValue.CONTEXT_SOURCE context, String idSource, String idParentTemplate, String idExtractor) {
		// A null argument matches, by MongoDB equality, documents whose field is null or missing,
		// and that is the table of every template.
		return list(collection.find("{context: #, idSource: #, idParentTemplate: #, idExtractor: #}", context, idSource, idParentTemplate, idExtractor));
	}

	@Override
	public void deleteOverrides(ATranscodValue.CONTEXT_SOURCE context, String idSource, String idParentTemplate, String idExtractor) {
		// Removes every document matching the same filter as getOverrides, not just the first.
		collection.remove("{context: #, idSource: #, idParentTemplate: #, idExtractor: #}", context, idSource, idParentTemplate, idExtractor);
	}
}
