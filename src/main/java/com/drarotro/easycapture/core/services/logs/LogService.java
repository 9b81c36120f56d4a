package com.drarotro.easycapture.core.services.logs;

import akka.actor.ActorRef;
import akka.pattern.Patterns;

import com.drarotro.easycapture.core.actors.LogActor;
import com.drarotro.easycapture.core.model.logs.Log;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.time.Duration;

import play.Logger;

/** The application log: entries are handed to LogActor, which stores them in the background. */
public class LogService {

	private static final Logger.ALogger logger = Logger.of(LogService.class);
	private static final Duration PURGE_TIMEOUT = Duration.ofSeconds(30);

	private final ActorRef logActor;

	@Inject
	public LogService(@Named("LogActor") ActorRef logActor) {
		this.logActor = logActor;
	}

	/** Stores the entry in the background; returns at once. */
	public void sendAddLog(Log log) {
		if (log != null) {
			logActor.tell(log, ActorRef.noSender());
		}
	}

	/** Waits (30 s at most) until every entry sent so far is stored, e.g. before the application stops. */
	public void purgeLogService() {
		try {
			Patterns.ask(logActor, LogActor.Purge.INSTANCE, PURGE_TIMEOUT).toCompletableFuture().get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.warn("Logs still waiting to be stored may be lost", e);
		}
	}
}
