package com.drarotro.easycapture.core.services.db;

import akka.actor.ActorRef;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Date;

/** Database exports, run in the background by DBActor, one at a time. */
public class DbService {

	private final ActorRef dbActor;
	private volatile DbExportResult dbExportResult;

	@Inject
	public DbService(@Named("DBActor") ActorRef dbActor) {
		this.dbActor = dbActor;
	}

	/** Starts the export and returns at once; refused while another one runs. */
	public synchronized void launchExportDB(DbExportResult request) throws OBAlreadyProcessingException {
		if (dbExportResult != null && dbExportResult.getState() == DbExportResult.STATE.IN_PROGRESS) {
			throw new OBAlreadyProcessingException("A database export is already running");
		}
		request.setStartDate(new Date());
		request.setState(DbExportResult.STATE.IN_PROGRESS);
		dbExportResult = request;
		dbActor.tell(request, ActorRef.noSender());
	}

	/** The running or last export, or null when none was launched. */
	public DbExportResult getDbExportResult() {
		return dbExportResult;
	}
}
