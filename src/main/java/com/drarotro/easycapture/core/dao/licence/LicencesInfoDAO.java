package com.drarotro.easycapture.core.dao.licence;

import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;

/** The single stored licence state. */
public interface LicencesInfoDAO {

	/** @return the stored licence state, or null when no licence is stored */
	LicencesInfo getLicencesInfo();

	/** Stores the licence state in place of the one stored. */
	void save(LicencesInfo licencesInfo);

	/**
	 * Adds the licence to the stored state, or replaces the one with its key.
	 *
	 * @return true when stored; false, storing nothing, when the licence is not valid
	 */
	boolean editLicence(LicenceInfo licence) throws DaoDatabaseException;
}
