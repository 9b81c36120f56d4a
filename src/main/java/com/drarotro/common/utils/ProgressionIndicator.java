/*
 * Holds a job's progress: start sets the total and zeroes the count, increment advances it, reset
 * clears all three; each method locks the instance, so no reader sees a half-done start or reset.
 */
package com.drarotro.common.utils;

/** Progress of a long background job (JSON: inProgress, total, current). */
public class ProgressionIndicator {

	private boolean inProgress;
	private int total;
	private int current;

	public synchronized void start(int total) {
		this.inProgress = true;
		this.total = total;
		this.current = 0;
	}

	public synchronized void increment() {
		current++;
	}

	public synchronized void reset() {
		inProgress = false;
		total = 0;
		current = 0;
	}

	public synchronized boolean isInProgress() {
		return inProgress;
	}

	public synchronized int getTotal() {
		return total;
	}

	public synchronized int getCurrent() {
		return current;
	}
}
