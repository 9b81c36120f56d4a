package com.drarotro.easycapture.core.actors;

import akka.actor.AbstractActor;

import com.drarotro.easycapture.core.dao.logs.LogDAO;
import com.drarotro.easycapture.core.model.logs.Log;
import com.google.inject.Inject;

import play.Logger;

/** Stores the log entries LogService sends, one after the other, off the callers' threads. */
public class LogActor extends AbstractActor {

	private static final Logger.ALogger logger = Logger.of(LogActor.class);

	/** Answered (with itself) once every entry received before it is stored. */
	public enum Purge { INSTANCE }

	private final LogDAO logDAO;

	@Inject
	public LogActor(LogDAO logDAO) {
		this.logDAO = logDAO;
	}

	@Override
	public Receive createReceive() {
		return receiveBuilder().match(Log.class, log -> {
			try {
				logDAO.save(log);
			} catch (RuntimeException e) {
				logger.error("Can't store log " + log.getMessage(), e);
			}
		}).matchEquals(Purge.INSTANCE, p -> getSender().tell(p, getSelf())).build();
	}
}
