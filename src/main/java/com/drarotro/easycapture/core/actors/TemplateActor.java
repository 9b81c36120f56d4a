package com.drarotro.easycapture.core.actors;

/** Runs, one after the other, the template updates that touch every template of a parent (sent by TemplateLoader). */
public class TemplateActor extends BackgroundWorkActor {

	/** An update to run, named in the log when it fails. */
	public static final class TemplateUpdate implements Runnable {
		private final String name;
		private final Runnable work;

		public TemplateUpdate(String name, Runnable work) {
			this.name = name;
			this.work = work;
		}

		@Override
		public void run() {
			work.run();
		}

		@Override
		public String toString() {
			return "Template update " + name;
		}
	}
}
