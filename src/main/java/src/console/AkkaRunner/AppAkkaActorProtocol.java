package src.console.AkkaRunner;

import akka.actor.Actor;

/**
 * Protocol of {@link AppAkkaActor}: the factory that Guice assisted inject implements for the manager.
 */
public class AppAkkaActorProtocol {

	public interface Factory {
		Actor create(String key);
	}
}
