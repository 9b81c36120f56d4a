package src.console.AkkaRunner;

import akka.actor.ActorSystem;
import akka.dispatch.PriorityGenerator;
import akka.dispatch.UnboundedStablePriorityMailbox;

import com.drarotro.easycapture.core.actors.messages.DMSMessage;
import com.drarotro.easycapture.core.actors.messages.ParamsDocumentMessage;
import com.typesafe.config.Config;

/**
 * Mailbox "capture-priority-mailbox" of application.conf: prior messages (direct uploads, manual DMS scans) are
 * handled before the others; messages of the same rank keep their order.
 */
public class CapturePriorityMailbox extends UnboundedStablePriorityMailbox {

	public CapturePriorityMailbox(ActorSystem.Settings settings, Config config) {
		super(new PriorityGenerator() {
			@Override
			public int gen(Object message) {
				boolean prior = (message instanceof ParamsDocumentMessage && ((ParamsDocumentMessage) message).isPriorMessage())
						|| (message instanceof DMSMessage && ((DMSMessage) message).isPriorMessage());
				return prior ? 0 : 1;
			}
		});
	}
}
