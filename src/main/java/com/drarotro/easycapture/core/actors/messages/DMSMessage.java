package com.drarotro.easycapture.core.actors.messages;

/** A message to the DMS absorption actor; a prior message is handled before the others. */
public abstract class DMSMessage {

	private boolean priorMessage;

	public boolean isPriorMessage() {
		return priorMessage;
	}

	public void setPriorMessage(boolean priorMessage) {
		this.priorMessage = priorMessage;
	}
}
