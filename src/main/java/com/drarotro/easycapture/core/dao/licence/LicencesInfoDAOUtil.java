package com.drarotro.easycapture.core.dao.licence;

import com.drarotro.easycapture.core.model.licence.LicencesInfo;

/** The document counter of the licence: documents are taken in only while a valid licence allows more. */
public final class LicencesInfoDAOUtil {

	private LicencesInfoDAOUtil() {
	}

	/** @return true when a valid licence is stored and its document limit is not reached; counts nothing */
	public static boolean canIncreaseNbDoc(LicencesInfoDAO dao) {
		return allows(dao.getLicencesInfo());
	}

	private static boolean allows(LicencesInfo info) {
		return info != null && info.checkIsValid() && info.getNbDocuments() < info.getNbMaxDocument();
	}

	/** Counts one document. @return false, counting nothing, when the licence does not allow it */
	public static synchronized boolean increaseNbDoc(LicencesInfoDAO dao) {
		LicencesInfo info = dao.getLicencesInfo();
		if (!allows(info)) {
			return false;
		}
		info.setNbDocuments(info.getNbDocuments() + 1);
		dao.save(info);
		return true;
	}
}
