package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.core.model.output.dms.DMSConfig;

/** The single stored DMS connection configuration. */
public interface DMSConfigDAO {

	/** @return the stored configuration, or null when none is */
	DMSConfig getDMSConfig();

	/** Stores the configuration in place of the one stored. */
	void save(DMSConfig config);
}
