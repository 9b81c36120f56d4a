package com.drarotro.easycapture.core.dao.general;

import com.drarotro.easycapture.core.model.general.AppInformation;

/** The single stored application information. */
public interface AppInformationDAO {

	/** @return the stored information, or a new default one when none is stored yet */
	AppInformation getAppInformation();

	/** Stores the information in place of the one stored. */
	void save(AppInformation appInformation);
}
