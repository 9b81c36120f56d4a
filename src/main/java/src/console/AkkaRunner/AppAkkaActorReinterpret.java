package src.console.AkkaRunner;

import akka.actor.UntypedAbstractActor;

import com.google.inject.Inject;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;

import play.Logger;

import src.console.InterpretWorkflow;

/**
 * Actor of capture. </p>
 * <b>AppAkkaActorReinterpret</b> use Akka framework to process document ASYNCHRONEOUSLY using {@link InterpretWorkflow}
 */
public class AppAkkaActorReinterpret extends UntypedAbstractActor {
    /**
     * Logger of AppAkkaActorReinterpret. Use the log level defined in application.conf file
     */
    private final static Logger.ALogger logger = Logger.of(AppAkkaActorReinterpret.class);
    /**
     * {@link InterpretWorkflow} to apply on {@link File}
     */
    private final InterpretWorkflow interpret;
    /**
     * {@link DocumentBeanDao} to work with database
     */
    private final DocumentBeanDao documentBeanDao;

    /**
     * Message to interpret a document
     */
    public static class ReinterpretDocumentMessage {
        /**
         * String that contains the id of the document bean to be interpreted
         */
        public final String beanId;

        /**
         * Constructor
         *
         * @param pBeanId id of the document bean to be interpreted
         */
        public ReinterpretDocumentMessage(String pBeanId) {
            this.beanId = pBeanId;
        }
    }

    /**
     * Constructor
     *
     * @param pInterpretWorkflow a {@link InterpretWorkflow} to apply on stream
     * @param pDocumentBeanDao   Data Access Object to work with Document bean
     */
    @Inject
    public AppAkkaActorReinterpret(InterpretWorkflow pInterpretWorkflow, DocumentBeanDao pDocumentBeanDao) {
        this.interpret = pInterpretWorkflow;
        this.documentBeanDao = pDocumentBeanDao;
        logger.debug("-- Creation final actor reinterpret --");
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof String) {
            logger.info("Received String message: {}", message);
        } else if ((message != null) && (message instanceof ReinterpretDocumentMessage)) {
            ReinterpretDocumentMessage reintMessage = (ReinterpretDocumentMessage) message;
            try {
                if (reintMessage.beanId != null) {
                    DocumentBean beanInBDD = documentBeanDao.getById(reintMessage.beanId);
                    //Le document doit être valide en BDD et etre en cours de reinterpretation
                    //et le traitement ne deoit toujours pas être realise
                    if ((beanInBDD != null) && beanInBDD.getState().equals(DocumentState.REINTERPRETATION) && beanInBDD.getUserEditingID().equals("SYSTEM_CAPTURE_SERVER")) {
                        // Pages are attached to the document before interpretation.
                        documentBeanDao.addRPageDAOToRDocument(beanInBDD);
                        interpret.interpretDocument(beanInBDD);
                    }
                }
            } catch (Exception e) {
                logger.error("Fail to reinterprete document " + reintMessage.beanId + " : " + e.getMessage());
                e.printStackTrace();
                // Rethrown after logging so that Akka's supervision handles the failure.
                throw e;
            }
        } else {
            logger.info("unhandled message: {}", message);
            unhandled(message);
        }
        // Runs after every message, including unhandled ones.
        System.gc();
        System.runFinalization();
    }
}
