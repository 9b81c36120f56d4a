package com.drarotro.easycapture.core.model.process;

/** A file that could not be taken in, to try again later: how many times it failed and when it was last tried (ms). */
public class ProcessingFileInError {

	private final String sourcePath;
	private int nbTry;
	private long lastTryTime;

	public ProcessingFileInError(String sourcePath) {
		this.sourcePath = sourcePath;
		this.lastTryTime = System.currentTimeMillis();
	}

	/** One more failure, now. */
	public void addFail() {
		nbTry++;
		lastTryTime = System.currentTimeMillis();
	}

	/** Starts the count again from now (the file is still changing). */
	public void resetTry() {
		nbTry = 0;
		lastTryTime = System.currentTimeMillis();
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public int getNbTry() {
		return nbTry;
	}

	public long getLastTryTime() {
		return lastTryTime;
	}
}
