package src.console.injectors;

import akka.routing.RoundRobinPool;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.easycapture.core.actors.DBActor;
import com.drarotro.easycapture.core.actors.DMSActor;
import com.drarotro.easycapture.core.actors.DocTypeActor;
import com.drarotro.easycapture.core.actors.LogActor;
import com.drarotro.easycapture.core.actors.TemplateActor;
import com.drarotro.easycapture.core.actors.ThirdPartTypeActor;
import com.drarotro.easycapture.core.workflow.output.controllers.OutputActor;
import com.drarotro.easycapture.scheduler.DMSAbsorption;
import com.typesafe.config.Config;

import play.Environment;
import play.libs.akka.AkkaGuiceSupport;

import src.console.AkkaRunner.AppAkkaActor;
import src.console.AkkaRunner.AppAkkaActorManager;
import src.console.AkkaRunner.AppAkkaActorManagerReinterpret;
import src.console.AkkaRunner.AppAkkaActorProtocol;
import src.console.AkkaRunner.AppAkkaActorReinterpret;
import src.console.AkkaRunner.AppAkkaActorReinterpretProtocol;

/**
 * Classe d'injection des actors
 *
 */
public class ActorInjector extends AbstractModule implements AkkaGuiceSupport
{
  /**
   * Nombre de thread pour le parallelisme capture
   */
  private static final int NB_THREAD = 8;
  /**
   * Nombre de thread pour le parallelisme réinterprétation
   */
  private static final int NB_THREAD_REINTERPRET = 2;
  /**
   * Default mailBoxType = priority
   */
  private static final String defaultMailBox = "capture-priority-mailbox";

  /**
   * Environnement d'injection
   */
  private final Config configuration;
  /**
   * Environnement de lancement
   */
  private final Environment environment;

  /**
   * Constructeur
   * @param environment
   * @param configuration
   */
  public ActorInjector(Environment environment, Config configuration)
  {
    // The environment and configuration are only stored here; configure() hands them to the shared
    // ConfigurationFactory before reading any value.
    this.environment = environment;
    this.configuration = configuration;
  }

  /**
   * Injection des acteurs
   */
  @Override
  protected void configure()
  {
    // Récupération de la configuration
    ConfigurationFactory configurationFactory = ConfigurationFactory.getInstance();
    // The factory is a shared instance, so this call must come before getConfiguration() or the
    // values read below may not reflect this Play configuration.
    configurationFactory.setEnvironnement(configuration, environment);
    IOBConfiguration conf = configurationFactory.getConfiguration();

    // Récupération du nb de thread du capture
    int nbThread = conf.getInt("tools.ocr.nbThread", NB_THREAD);
    // Récupération du nb de thread de la réinterprétation
    int nbThreadReinterpret = conf.getInt("tools.ocr.nbThreadReinterpret", NB_THREAD_REINTERPRET);
    // Récupération du type de file d'attente pour l'application
    String mailBoxType = getMailBoxType(conf);
    // The checked mailbox name is bound so other classes can inject the same value that the actor
    // props use.
    bind(String.class).annotatedWith(Names.named("tools.application.queue.method")).toInstance(mailBoxType);

    // Binding de l'interface vers l'implémentation de l'acteur
    bindActorFactory(AppAkkaActor.class, AppAkkaActorProtocol.Factory.class);
    // Each factory binding lets Guice build child actors of that class with assisted injection,
    // which the managers below can use as workers.
    bindActorFactory(AppAkkaActorReinterpret.class, AppAkkaActorReinterpretProtocol.Factory.class);

    // Binding sur l'individu qui va gérer toutes la distribution de AppAkkaActor qui seront effectivement "injectés" en tant que Workers
    // Mise en place du parallèlisme avec mise en place suivant le nombre de thread paramétré
    bindActor(AppAkkaActorManager.class, "actorsManager",
            props -> props.withMailbox(mailBoxType)
                .withRouter(new RoundRobinPool(nbThread)));

    // Unlike the capture manager, this pool keeps the default mailbox; with the fallback of 2
    // routees, messages alternate between them in turn.
    bindActor(AppAkkaActorManagerReinterpret.class, "actorsManagerReinterpret",
            props -> props.withRouter(new RoundRobinPool(nbThreadReinterpret)));

    // AkkaActor Rending
    bindActor(TemplateActor.class,"TemplateActor");
    // Each actor is bound without props, so it gets the default mailbox and dispatcher; the name
    // given is the one used to inject its ActorRef.
    bindActor(DocTypeActor.class,"DocTypeActor");
    bindActor(ThirdPartTypeActor.class,"ThirdPartTypeActor");
    bindActor(OutputActor.class,"OutputActor");
    bindActor(LogActor.class,"LogActor");
    bindActor(DBActor.class,"DBActor");
    bindActor(DMSActor.class,"DMSActor");
    // This actor shares the capture mailbox type and runs on "capture-dispatcher", which must
    // exist in the Akka configuration or actor creation fails.
    bindActor(DMSAbsorption.class,"DMSAbsorption",
            props -> props
                    .withMailbox(mailBoxType)
                    .withDispatcher("capture-dispatcher"));
  }

  /**
   * Retourne le type de mailbox pour le Capture
   * @param conf la configuration
   * @return Le type de mailBox
   */
  private String getMailBoxType(IOBConfiguration conf)
  {
    // Récupération de la mailbox à partir de la configuration
    String mailBoxType = conf.getString("tools.application.queue.method", defaultMailBox);
    // Only these two names are accepted; any other value, such as an unbounded mailbox, is
    // replaced by the priority mailbox so withMailbox never gets an unchecked name.
    if (!"capture-balanced-mailbox".equals(mailBoxType)
     && !"capture-priority-mailbox".equals(mailBoxType))
    {
      // Pour le moment, on sélectionne la mailBox par défaut lorsque l'on a une autre valeur (comme unbounded) par exemple
      mailBoxType = defaultMailBox;
    }
    // The result is always one of the two capture mailboxes listed above.
    return mailBoxType;
  }
}
