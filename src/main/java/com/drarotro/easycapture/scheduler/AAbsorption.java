/*
 * Akka actor base that routes each message to a hook its subclass supplies: string messages go to
 * onReceiveAbsorptionMsg, buyer absorption messages go to watchBuyerFolder, and reinterpret
 * messages go to onReceiveAbsorptionMsg. Null messages and any other message type are dropped.
 */
package com.drarotro.easycapture.scheduler;

import akka.actor.UntypedAbstractActor;

import com.drarotro.easycapture.core.actors.messages.BuyerAbsorptionMessage;
import com.drarotro.easycapture.core.actors.messages.DMSMessage;
import com.drarotro.easycapture.core.actors.messages.DMSStringMessage;
import com.drarotro.easycapture.core.actors.messages.ReinterpretDocumentMessage;
import com.drarotro.easycapture.core.model.part.Buyer;

public abstract class AAbsorption extends UntypedAbstractActor {

	@Override
	public void onReceive(Object msg) throws Exception {
		if (msg == null) {
			return;
		}
		if (msg instanceof DMSMessage) {
			if (msg instanceof DMSStringMessage) {
				final String stringMsg = ((DMSStringMessage) msg).getMsg();
				// The targets are rebuilt before the subclass sees the message, so it handles
				// BUYER_ADDED or BUYER_REMOVED against the new buyer list.
				if (stringMsg.equals("BUYER_ADDED") || stringMsg.equals("BUYER_REMOVED")) {
					refreshAbsorptionTargets();
				}
				onReceiveAbsorptionMsg(msg);
			} else if (msg instanceof BuyerAbsorptionMessage) {
				final BuyerAbsorptionMessage buyerMsg = (BuyerAbsorptionMessage) msg;
				watchBuyerFolder(buyerMsg.getBuyer());
			}
		}
		if (msg instanceof ReinterpretDocumentMessage) {
			onReceiveAbsorptionMsg(msg);
		}
	}

	public abstract void onReceiveAbsorptionMsg(Object msg) throws Exception;

	public abstract void refreshAbsorptionTargets();

	protected abstract void watchBuyerFolder(Buyer buyer);

}
