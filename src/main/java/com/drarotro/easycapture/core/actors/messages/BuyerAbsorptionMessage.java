package com.drarotro.easycapture.core.actors.messages;

import com.drarotro.easycapture.core.model.part.Buyer;

/** Asks to absorb now the documents of the DMS folders of a buyer. */
public class BuyerAbsorptionMessage extends DMSMessage {

	private final Buyer buyer;

	public BuyerAbsorptionMessage(Buyer buyer) {
		this.buyer = buyer;
	}

	public Buyer getBuyer() {
		return buyer;
	}
}
