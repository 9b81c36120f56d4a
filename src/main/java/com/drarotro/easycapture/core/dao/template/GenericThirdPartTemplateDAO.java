package com.drarotro.easycapture.core.dao.template;

import com.drarotro.easycapture.core.dao.CrudDAO;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;

/** Generic templates of a third-party type. */
public interface GenericThirdPartTemplateDAO extends CrudDAO<ThirdPartTemplate> {

	/** @return the generic template of the third-party type, or null */
	ThirdPartTemplate getByThirdPartType(String thirdPartTypeID);
}
