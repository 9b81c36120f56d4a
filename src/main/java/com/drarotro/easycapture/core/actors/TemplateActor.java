package com.drarotro.easycapture.core.actors;

import akka.actor.AbstractActor;

import play.Logger;

/** Runs, one after the other, the template updates that touch every template of a parent (sent by TemplateLoader). */
public class TemplateActor extends AbstractActor {

	private static final Logger.ALogger logger = Logger.of(TemplateActor.class);

	/** An update to run. */
	public static final class TemplateUpdate {
		private final String name;
		private final Runnable work;

		public TemplateUpdate(String name, Runnable work) {
			this.name = name;
			this.work = work;
		}
	}

	@Override
	public Receive createReceive() {
		return receiveBuilder().match(TemplateUpdate.class, u -> {
			try {
				u.work.run();
			} catch (RuntimeException e) {
				logger.error("Template update failed: " + u.name, e);
			}
		}).build();
	}
}
