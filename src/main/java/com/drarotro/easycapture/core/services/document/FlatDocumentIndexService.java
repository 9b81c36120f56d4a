package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.business.document.builder.SimpleDocIndexExtractor;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.template.Template;

/**
 * Completes the indexes found on a document with the fields of its template, so every field can be shown and typed in.
 */
public class FlatDocumentIndexService {

	/**
	 * Adds an empty value for every active field standing alone in the template (groups and article lines aside) that
	 * has none: a field the capture did not find, or a manual one (not captured). A manual field takes its values from
	 * previousIndexes when given.
	 */
	public void addMissingAndManualFields(Template template, FlatDocumentIndexes indexes, FlatDocumentIndexes previousIndexes) {
		if (template == null || indexes == null) {
			return;
		}
		for (SimpleDocIndexExtractor field : template.getExtractorByClass(SimpleDocIndexExtractor.class)) {
			if (!field.IsActivated() || indexes.getIndexInfoByID(field.getId()) != null) {
				continue;
			}
			if (previousIndexes != null && !field.IsCaptured() && previousIndexes.getIndexInfoByID(field.getId()) != null) {
				previousIndexes.getIndexInfosByID(field.getId(), false).forEach(i -> indexes.getIndexInfos().add(i.cloneIndex()));
			} else {
				indexes.getIndexInfos().add(new DocumentIndexInfo(field.getId(), field.getDocIndexName(), field.getDocIndexType(), 0,
						IndexInfoSource.NONE, null, null));
			}
		}
	}
}
