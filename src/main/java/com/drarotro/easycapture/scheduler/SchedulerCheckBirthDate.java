/*
 * Runs as a scheduled job that reloads the licence information from MongoDB and, when the record's
 * final countdown is reset, saves it and notifies observers. The DAO is built once in the
 * constructor and reused on every run. When resetFinalCountDown returns true, the record is saved
 * and the MAX_NB_DOCUMET_RESET event is sent through SharedVariables.
 */
package com.drarotro.easycapture.scheduler;

import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.licence.mongoImpl.LicencesInfoDAOmongoImpl;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;

import java.net.UnknownHostException;

import play.Logger;

public class SchedulerCheckBirthDate implements Runnable {
	private final static Logger.ALogger logger = Logger.of(SchedulerCheckBirthDate.class);

	private LicencesInfoDAO _licencesInfoDAO = null;


	public SchedulerCheckBirthDate() {
		try {
			// If the database host cannot be resolved, the error is only logged and the DAO stays
			// null, so every later run does nothing.
			_licencesInfoDAO = new LicencesInfoDAOmongoImpl(MongoUtil.getAppMongoDatabase());
		} catch (UnknownHostException e) {
			logger.error("Unable to create Scheduler", e);
		}
	}

	@Override
	public void run() {
        logger.info("Start - SchedulerCheckBirthDate");
		handleOnBirthDate();
	}
	
	private void handleOnBirthDate() {
		if(_licencesInfoDAO != null) {
			try {
				LicencesInfo licences = _licencesInfoDAO.getLicencesInfo();
				// Saving and notifying happen only after a successful reset; any exception from
				// loading, saving or notifying is logged and does not leave run.
				if(licences != null && licences.resetFinalCountDown() == true) {
					_licencesInfoDAO.save(licences);
					logger.debug("Happy birthday - Our gift -> Reinit countDown");
					SharedVariables.getInstance().notifyObserversByUs("MAX_NB_DOCUMET_RESET");
				}
			} catch(Exception e) {
				logger.error("Can not get Licenses Information", e);
			}
		}
	}
	
	
	


}
