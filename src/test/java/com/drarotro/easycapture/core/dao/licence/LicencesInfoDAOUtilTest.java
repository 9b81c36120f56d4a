/*
 * Checks that LicencesInfoDAOUtil refuses to count documents when no valid licence is stored. The
 * DAO is built over a new test database before each test.
 */
package com.drarotro.easycapture.core.dao.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.drarotro.easycapture.core.dao.MongoTestDb;
import com.drarotro.easycapture.core.dao.licence.mongoImpl.LicencesInfoDAOmongoImpl;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;

public class LicencesInfoDAOUtilTest {

	private MongoTestDb mongo;
	private LicencesInfoDAOmongoImpl dao;

	@Before
	public void setUp() throws Exception {
		mongo = new MongoTestDb();
		dao = new LicencesInfoDAOmongoImpl(mongo.db);
	}

	@After
	public void tearDown() {
		mongo.close();
	}

	@Test
	public void noDocumentIsCountedWithoutAValidLicence() {
		// With an empty database, both the check and the increment report false, and neither
		// creates a licences record as a side effect.
		assertFalse(LicencesInfoDAOUtil.canIncreaseNbDoc(dao));
		assertFalse(LicencesInfoDAOUtil.increaseNbDoc(dao));
		assertNull(dao.getLicencesInfo());

		LicenceInfo licence = new LicenceInfo();
		licence.setActivationKey("ANY-KEY");
		licence.setNbMaxDocument(1000);
		// editLicence returns false and stores nothing when there is no licences record to edit
		// yet.
		assertFalse(dao.editLicence(licence));
		assertNull(dao.getLicencesInfo());

		LicencesInfo stored = new LicencesInfo();
		stored.getLicences().add(licence);
		// A stored record holding an arbitrary activation key still does not allow counting, and
		// the stored document count stays at 0.
		dao.save(stored);
		assertFalse(LicencesInfoDAOUtil.canIncreaseNbDoc(dao));
		assertFalse(LicencesInfoDAOUtil.increaseNbDoc(dao));
		assertEquals(0, dao.getLicencesInfo().getNbDocuments());
	}
}
