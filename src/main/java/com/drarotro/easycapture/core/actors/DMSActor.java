package com.drarotro.easycapture.core.actors;

import akka.actor.AbstractActor;

import play.Logger;

/**
 * The actor bound as "DMSActor". The DMS work runs in DMSService and in the DMSAbsorption actor, and no part of the
 * program sends this one a message: it logs whatever it receives.
 */
public class DMSActor extends AbstractActor {

	private static final Logger.ALogger logger = Logger.of(DMSActor.class);

	@Override
	public Receive createReceive() {
		return receiveBuilder().matchAny(message -> logger.warn("DMSActor has no work for " + message)).build();
	}
}
