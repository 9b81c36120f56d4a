package com.drarotro.easycapture.core.actors;

import akka.actor.AbstractActor;

import play.Logger;

/** Runs, one after the other, the third-part type changes that ThirdPartTypeService propagates in the background. */
public class ThirdPartTypeActor extends AbstractActor {

	private static final Logger.ALogger logger = Logger.of(ThirdPartTypeActor.class);

	@Override
	public Receive createReceive() {
		return receiveBuilder().match(Runnable.class, work -> {
			try {
				work.run();
			} catch (RuntimeException e) {
				logger.error("third-part type change failed", e);
			}
		}).build();
	}
}
