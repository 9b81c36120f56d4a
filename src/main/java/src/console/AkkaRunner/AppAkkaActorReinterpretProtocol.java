package src.console.AkkaRunner;

import akka.actor.Actor;

/**
 * Protocol of {@link AppAkkaActorReinterpret}: the factory that Guice assisted inject implements for the manager.
 */
public class AppAkkaActorReinterpretProtocol {

	public interface Factory {
		Actor create(String key);
	}
}
