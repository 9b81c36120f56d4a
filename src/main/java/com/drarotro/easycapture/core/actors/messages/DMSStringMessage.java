package com.drarotro.easycapture.core.actors.messages;

/** An order given by its name, e.g. "BUYER_ADDED". */
public class DMSStringMessage extends DMSMessage {

	private final String msg;

	public DMSStringMessage(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
