/*
 * Keeps the licence state as a single LicencesInfo record and lets a licence be added to it, or
 * replaced by activation key.
 */
package com.drarotro.easycapture.core.dao.licence.mongoImpl;

import java.net.UnknownHostException;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class LicencesInfoDAOmongoImpl extends AMongoDAO<LicencesInfo> implements LicencesInfoDAO {

	public static final String COLLECTION = "LICENCES_INFO_COLLECTION";

	/** Also built by hand with MongoUtil's database, by callers that handle the host error. */
	@Inject
	public LicencesInfoDAOmongoImpl(@Named("mongo.db") AppMongoDatabase db) throws UnknownHostException {
		super(db, COLLECTION, LicencesInfo.class);
	}

	@Override
	public LicencesInfo getLicencesInfo() {
		return getAlone();
	}

	@Override
	public void save(LicencesInfo licencesInfo) {
		saveAlone(licencesInfo, LicencesInfo::getId);
	}

	@Override
	public boolean editLicence(LicenceInfo licence) {
		// A null or invalid licence returns false before the store is read or written.
		if (licence == null || !licence.checkIsValid()) {
			return false;
		}
		LicencesInfo info = getLicencesInfo();
		// With nothing stored yet, the first valid licence creates the record.
		if (info == null) {
			info = new LicencesInfo();
		}
		// Stored keys A and B plus a new licence with key B give A and the new B. Stored licences
		// without a key are never removed.
		info.getLicences().removeIf(l -> l.getActivationKey() != null && l.getActivationKey().equals(licence.getActivationKey()));
		info.getLicences().add(licence);
		save(info);
		return true;
	}
}
