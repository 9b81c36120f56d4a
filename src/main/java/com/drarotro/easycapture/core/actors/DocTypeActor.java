package com.drarotro.easycapture.core.actors;

import akka.actor.AbstractActor;

import play.Logger;

/** Runs, one after the other, the document type changes that DocumentTypeService propagates in the background. */
public class DocTypeActor extends AbstractActor {

	private static final Logger.ALogger logger = Logger.of(DocTypeActor.class);

	@Override
	public Receive createReceive() {
		return receiveBuilder().match(Runnable.class, work -> {
			try {
				work.run();
			} catch (RuntimeException e) {
				logger.error("document type change failed", e);
			}
		}).build();
	}
}
