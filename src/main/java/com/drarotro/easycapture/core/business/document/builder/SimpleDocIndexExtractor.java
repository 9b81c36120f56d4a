package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.model.bean.DocIndexType;

/** An index holding one value (found on the document or computed by a script). */
public abstract class SimpleDocIndexExtractor extends DocIndexExtractor {

	private DocIndexType docIndexType = DocIndexType.VARCHAR;
	private boolean isMandatory;

	public DocIndexType getDocIndexType() {
		return docIndexType;
	}

	public void setDocIndexType(DocIndexType docIndexType) {
		this.docIndexType = docIndexType;
	}

	public boolean getIsMandatory() {
		return isMandatory;
	}

	public void setIsMandatory(boolean isMandatory) {
		this.isMandatory = isMandatory;
	}
}
