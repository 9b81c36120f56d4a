package src.console.AkkaRunner;

import akka.actor.ActorRef;
import akka.actor.CoordinatedShutdown;
import akka.actor.UntypedAbstractActor;

import javax.inject.Inject;

import play.Logger;
import play.libs.akka.InjectedActorSupport;

/**
 * Manager called by external to start reinterpretation of document ASYNCHRONEOUSLY using {@link AppAkkaActorReinterpret} </p>
 * In this way, {@link AppAkkaActorReinterpret} receive { {@link AppAkkaActorReinterpret.ReinterpretDocumentMessage} } : </p>
 * <ul>
 * <li> {@link AppAkkaActorReinterpret.ReinterpretDocumentMessage} message to calling {@link AppAkkaActorReinterpret}'s actors</li>
 *
 */
public class AppAkkaActorManagerReinterpret extends UntypedAbstractActor implements InjectedActorSupport {
    /**
     * Logger of AppAkkaActorManagerReinterpret. Use the log level defined in application.conf
     */
    private final static Logger.ALogger logger = Logger.of(AppAkkaActorManagerReinterpret.class);

    /**
     * {@link EndProcessing} message
     */
    private final AppAkkaActorManager.EndProcessing endProcessing = new AppAkkaActorManager.EndProcessing();
    /**
     * The reference the actor
     */
    private final ActorRef actor;

    /**
     * Constructor
     *
     * @param childFactory {@link AppAkkaActorReinterpretProtocol.Factory} to create {@link AppAkkaActorReinterpret}
     */
    @Inject
    public AppAkkaActorManagerReinterpret(AppAkkaActorReinterpretProtocol.Factory childFactory) {
        String key = "workflow-runner-reinterpret";
        // The child is created once; no replacement is made if it stops.
        this.actor = injectedChild(() -> childFactory.create(key), key, props -> props
                .withDispatcher("capture-dispatcher"));
        logger.debug("-- Creation manager actor reinterpret --");
    }

    /**
     * Boolean indicating if all files are queued
     */
    private boolean noMoreToProcess = false;

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof AppAkkaActorReinterpret.ReinterpretDocumentMessage) {
            this.actor.tell(message, self());
        } else if (message instanceof AppAkkaActorManager.StartProcessing) {
            finishSystemIfOk();
        } else if (message instanceof AppAkkaActorManager.EndProcessing) {
            logger.info("Received EndProcessing message. There is 0 invoices to reinterpret.");
            finishSystemIfOk();
        } else if (message instanceof AppAkkaActorManager.EndListProcessing) {
            this.noMoreToProcess = true;
        } else {
            logger.debug("unhandled message: {}", message);
            unhandled(message);
        }
    }

    private void finishSystemIfOk() {
        // Unlike the processing manager, no count is kept; the end-of-list signal alone allows
        // shutdown.
        if (this.noMoreToProcess) {
            logger.info("All documents are reinterpreted with actors. Actor system is shutting down.");
            CoordinatedShutdown.get(context().system()).runAll();
            getSender().tell(endProcessing, getSelf());
        }
    }
}
