package com.drarotro.easycapture.core.model.docData;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;

import java.util.ArrayList;
import java.util.List;

/** The values an index extractor found on the pages of a document (its hits). */
public class DocIndexes {

	private final DocIndexExtractorImpl extractor;
	private final List<DocumentIndexInfo> indexes = new ArrayList<>();

	public DocIndexes(DocIndexExtractorImpl extractor) {
		this.extractor = extractor;
	}

	public DocIndexExtractorImpl getExtractor() {
		return extractor;
	}

	public String getId() {
		return extractor.getId();
	}

	public List<DocumentIndexInfo> getIndexes() {
		return indexes;
	}

	public void addIndexes(List<DocumentIndexInfo> found) {
		indexes.addAll(found);
	}

	/** The index with no value (source NONE, page 0), for when nothing was found. */
	public DocumentIndexInfo buildNullIndexInfo() {
		return extractor.buildIndexInfo(0, IndexInfoSource.NONE, null, null);
	}
}
