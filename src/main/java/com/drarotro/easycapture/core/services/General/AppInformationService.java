/*
 * Gives access to the one stored application-information record through its DAO, and changes its
 * default document type by loading that record, setting the type and saving the same object back.
 */
package com.drarotro.easycapture.core.services.General;

import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.google.inject.Inject;

/** The stored application information. */
public class AppInformationService {

	private final AppInformationDAO appInformationDAO;

	@Inject
	public AppInformationService(AppInformationDAO appInformationDAO) {
		this.appInformationDAO = appInformationDAO;
	}

	public AppInformation getAppInformation() {
		return appInformationDAO.getAppInformation();
	}

	/** Stores the default document type. */
	public void changeDefaultDocType(String documentTypeID) {
		// The default type is set on the object just read, so saving it again keeps the record's
		// other values as they were loaded.
		AppInformation info = appInformationDAO.getAppInformation();
		info.setDefaultDocumentType(documentTypeID);
		appInformationDAO.save(info);
	}
}
