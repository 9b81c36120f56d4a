package src.console.AkkaRunner;

import akka.actor.ActorRef;
import akka.actor.CoordinatedShutdown;
import akka.actor.DeadLetter;
import akka.actor.UntypedAbstractActor;

import com.google.inject.name.Named;
import com.drarotro.easycapture.core.actors.messages.ParamsDocumentMessage;

import javax.inject.Inject;

import play.Logger;
import play.libs.akka.InjectedActorSupport;

/**
 * Manager called by external to start processing of document ASYNCHRONEOUSLY using {@link AppAkkaActor} </p>
 * In this way, {@link AppAkkaActor} receive { {@link ParamsDocumentMessage} } : </p>
 * <ul>
 * <li> {@link ParamsDocumentMessage} message to calling {@link AppAkkaActor}'s actors</li>
 *
 */
public class AppAkkaActorManager extends UntypedAbstractActor implements InjectedActorSupport {
    /**
     * Logger of AppAkkaActorManager. Use the log level defined in application.conf
     */
    private final static Logger.ALogger logger = Logger.of(AppAkkaActorManager.class);
    /**
     * Fixed child name: only one child with this name can exist under the manager at a time.
     */
    private final static String ACTOR_KEY = "workflow-runner";
    private final EndProcessing endProcessing = new EndProcessing();
    private final AppAkkaActorProtocol.Factory childFactory;
    private ActorRef actor;
    /**
     * number of {@link ParamsDocumentMessage} received
     */
    private int nbParams = 0;
    /**
     * number of {@link EndProcessing} received
     */
    private int nbFinish = 0;
    /**
     * Boolean indicating if all files are queued
     */
    private boolean noMoreToProcess = false;
    /**
     * MailBox Kind in application.conf
     */
    private final String mailBoxType;

    /**
     * Constructor
     *
     * @param pChildFactory {@link AppAkkaActorProtocol.Factory} to create {@link AppAkkaActor}
     */
    @Inject
    public AppAkkaActorManager(AppAkkaActorProtocol.Factory pChildFactory, @Named("tools.application.queue.method") String mailBoxType) {
        logger.debug("-- Creation manager actor --");
        this.mailBoxType = mailBoxType;
        this.childFactory = pChildFactory;
        actor = createNewProcessActor();
        // Dead letters are watched so that params messages lost to a stopped child can be sent
        // again.
        context().system().eventStream().subscribe(getSelf(), DeadLetter.class);
    }

    /**
     * Creates {@link AppAkkaActor} (Akka actor)
     * @return the actor reference with akka
     */
    private ActorRef createNewProcessActor() {
        return injectedChild(() -> childFactory.create(ACTOR_KEY), ACTOR_KEY, props ->
               props
               .withMailbox(this.mailBoxType)
               .withDispatcher("capture-dispatcher"));
    }

    /**
     * @param message Message received by AppAkkaActorManager
     * @throws Exception Message is unhandled by manager
     */
    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof ParamsDocumentMessage) {
            nbParams++;
            logger.debug("Received Params message - {} : {}", nbParams, message);
            // A terminated child is replaced before forwarding, so a params message is not sent to
            // a dead reference.
            if ((this.actor == null) || (this.actor.isTerminated())) {
                //Launch of main actor process Capture(Akka actor)
                logger.debug("Start a new actor to process file");
                this.actor = createNewProcessActor();
            }
            if (this.actor != null) {
                this.actor.tell(message, self());
            }
        } else if (message instanceof StartProcessing) {
            finishSystemIfOk();
        } else if (message instanceof EndProcessing) {
            nbFinish++;
            logger.info("Received EndProcessing message. There is {} invoices to process.", (nbParams - nbFinish));
            finishSystemIfOk();
        } else if (message instanceof EndListProcessing) {
            this.noMoreToProcess = true;
        } else if (message instanceof DeadLetter && ((DeadLetter) message).message() instanceof ParamsDocumentMessage) {
            // Only letters this manager sent are replayed; going through self counts the replay
            // again in nbParams, so the lost send is taken off first.
            if (((DeadLetter) message).sender() == getSelf()) {
                ParamsDocumentMessage param = (ParamsDocumentMessage) ((DeadLetter) message).message();
                logger.info("Received DeadLetter of Params relaunch file {} ", param.getScannedFile().getAbsolutePath());
                nbParams--;
                self().tell(param, self());
            }
        } else {
            logger.debug("unhandled message: {}", message);
            unhandled(message);
        }
    }

    private void finishSystemIfOk() {
        // Shutdown needs both the end-of-list signal and as many EndProcessing as params messages;
        // retries and replays raise both counts together.
        if (this.noMoreToProcess && nbFinish == nbParams) {
            logger.info("All {} documents are processed with actors. Actor system is shutting down.", nbParams);
            CoordinatedShutdown.get(context().system()).runAll();
            getSender().tell(endProcessing, getSelf());
        }
    }

    public static class EndListProcessing {}

    public static class StartProcessing {
    }

    public static class EndProcessing {
    }
}
