package com.drarotro.easycapture.core.actors;

import akka.actor.AbstractActor;

import play.Logger;

/** Runs, one after the other and off the callers' threads, the work (a Runnable) it is sent; a failure is logged. */
public abstract class BackgroundWorkActor extends AbstractActor {

	private final Logger.ALogger logger = Logger.of(getClass());

	@Override
	public Receive createReceive() {
		return receiveBuilder().match(Runnable.class, work -> {
			try {
				work.run();
			} catch (RuntimeException e) {
				logger.error("Background work failed: " + work, e);
			}
		}).build();
	}
}
