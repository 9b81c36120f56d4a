package com.drarotro.easycapture.core.dao.template.transcod;

import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.override.OverrideTranscodValue;
import com.drarotro.easycapture.core.dao.CrudDAO;

import java.util.List;

public interface OverrideTranscodValueDAO extends CrudDAO<OverrideTranscodValue> {

	/** The overriding lines of one table (a null template id is the table of every template). */
	List<OverrideTranscodValue> getOverrides(ATranscodValue.CONTEXT_SOURCE context, String idSource, String idParentTemplate, String idExtractor);

	void deleteOverrides(ATranscodValue.CONTEXT_SOURCE context, String idSource, String idParentTemplate, String idExtractor);
}
