package com.drarotro.easycapture.core.dao.template.transcod;

import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.dao.CrudDAO;

import java.util.List;

public interface TranscodValueDAO extends CrudDAO<ATranscodValue> {

	/** The lines of one table (a null template id is the table of every template). */
	List<ATranscodValue> getTranscodValues(ATranscodValue.CONTEXT_SOURCE context, String idSource, String idParentTemplate, String idExtractor);

	void deleteTranscodValues(ATranscodValue.CONTEXT_SOURCE context, String idSource, String idParentTemplate, String idExtractor);
}
