package src.console.AkkaRunner;

import akka.actor.ReceiveTimeout;
import akka.actor.UntypedAbstractActor;

import com.google.inject.Inject;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.tools.ocr.OcrException;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.easycapture.core.actors.messages.ParamsDocumentMessage;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAOUtil;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.exceptions.OBFileException;
import com.drarotro.easycapture.observices.DocumentAbsorptionService;
import com.drarotro.easycapture.observices.FileService;

import java.util.concurrent.TimeUnit;

import play.Logger;

import scala.concurrent.duration.Duration;

import src.console.AppWorkflow;

/**
 * Actor of capture. </p>
 * <b>AppAkkaActor</b> use Akka framework to process document ASYNCHRONEOUSLY using {@link AppWorkflow} </p>
 * In this way, {@link AppAkkaActor} receive three kinds of message : </p>
 * <ul>
 * <li> String message which does nothing except printing it in the log</li>
 * <li> {@link ParamsDocumentMessage} message which initializing {@link AppWorkflow} and calling its apply(...) methode</li>
 * <li> {@link ReceiveTimeout} message which reset {@link AppWorkflow} after a period without any message</li>
 * </ul>
 */
public class AppAkkaActor extends UntypedAbstractActor {
    /**
     * Logger of AppAkkaActor. Use the log level defined in application.conf
     */
    private final static Logger.ALogger logger = Logger.of(AppAkkaActor.class);
    /**
     * {@link LicencesInfoDAO} to work with database
     */
    private final LicencesInfoDAO licencesInfoDAO;
    /**
     * {@link FileService} to treat file.
     */
    private final FileService fileService;
    /**
     * {@link AppWorkflow} to apply on {@link File}
     */
    private final AppWorkflow app;
    /**
     * {@link DocumentAbsorptionService} to work with database
     */
    private final DocumentAbsorptionService documentAbsorptionService;
    /**
     * {@link IOBConfiguration} of Capture
     */
    private final IOBConfiguration conf;
    /**
     * {@link StartProcessing} message
     */
    private final AppAkkaActorManager.StartProcessing startProcessing = new AppAkkaActorManager.StartProcessing();
    /**
     * {@link EndProcessing} message
     */
    private final AppAkkaActorManager.EndProcessing endProcessing = new AppAkkaActorManager.EndProcessing();
    /**
     * Maximum processing time (in ms) after which a failed OCR processing is no longer retried
     */
    private final long acceptableTimeToRetry;

    /**
     * Constructor
     *
     * @param pConf                      the configuration of capture
     * @param pAppWorkflow               {@link AppWorkflow} to apply on {@link File}
     * @param pLicencesInfoDAO           the DAO to work with database
     * @param pDocumentAbsorptionService the DAO to work with database
     */
    @Inject
    public AppAkkaActor(IOBConfiguration pConf, AppWorkflow pAppWorkflow,
                        LicencesInfoDAO pLicencesInfoDAO, FileService fileService,
                        DocumentAbsorptionService pDocumentAbsorptionService) {
        logger.debug("-- Creation final actor --");
        conf = pConf;
        app = pAppWorkflow;
        this.licencesInfoDAO = pLicencesInfoDAO;
        this.fileService = fileService;
        this.documentAbsorptionService = pDocumentAbsorptionService;
        // Defaults to 180000 ms (three minutes) when the key is absent; an OCR failure after a
        // longer run is not retried.
        acceptableTimeToRetry = conf.getInt("app.actor.duration.acceptableTime.toRetry", 180000);
    }

    /**
     * Increments the total number of document processed and compares it with the maximum value allowed
     * @return a boolean with the result of increment
     */
    private boolean checkDocumentCounter() {
        return LicencesInfoDAOUtil.canIncreaseNbDoc(licencesInfoDAO);
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof String) {
            logger.info("Received String message: {}", message);
        } else if (message instanceof ParamsDocumentMessage) {
            // Stays 0 when the failure comes before the workflow starts, so the retry check below
            // then measures time since the epoch and the retry is skipped.
            long timeToProcessStart = 0;
            ParamsDocumentMessage msg = (ParamsDocumentMessage) message;
            logger.info("Received Params message: {}. It will start.", msg.getScannedFile().getName());
            DocumentBean bean = msg.getBean();
            try {
                // Sent before any work so the manager can check for shutdown; EndProcessing in the
                // finally block pairs with it for every params message.
                getSender().tell(startProcessing, getSelf());
                if (fileService.correctExtension(msg.getScannedFile())) {
                    // Over the document limit the file is neither processed nor put in error, but
                    // it is still unregistered and EndProcessing is still sent.
                    if (checkDocumentCounter()) {
                        logger.info("Document limit OK");
                        timeToProcessStart = System.currentTimeMillis();
                        // treats file; a null result is a failure of the workflow, handled as UNKNOWN_ERROR below
                        if (app.apply(msg.getScannedFile(), msg.getBuyers(), bean) == null) {
                            throw new IllegalStateException("Workflow failed on " + msg.getScannedFile().getAbsolutePath());
                        }
                        // Only the ABBYY service arms a receive timeout, so after that many idle
                        // seconds the workflow is reset by the ReceiveTimeout branch.
                        if (conf.getString("tools.ocr.service").equalsIgnoreCase("ABBYY")) {
                            getContext().setReceiveTimeout(Duration.create(
                                    conf.getInt("tools.ocr.abbyy.timeout.interval"), TimeUnit.SECONDS));
                        }
                        long end = System.currentTimeMillis();
                        logger.debug("# Job done in : " + (end - timeToProcessStart) + " ms");
                        // Only a successful run deletes the inbox file; on every error path the
                        // file is handed to putFileInError instead.
                        if (msg.isDeleteScannedFileAfterProcess()) {
                            if (msg.getScannedFile() != null && msg.getScannedFile().exists()) {
                                msg.getScannedFile().delete(); // delete inbox file
                                logger.debug("file deleted");
                            }
                        }
                    } else {
                        logger.info("Document limit reach");
                    }
                } else {
                    logger.error("can't process this extension: " + msg.getScannedFile().getAbsolutePath());
                    documentAbsorptionService.putFileInError(bean, DocumentState.EXTENSION_ERROR, msg.getScannedFile());
                }
            } catch (OBFileException ex) {
                logger.error(" Get file exception during process", ex);
                // The workflow is reset so that state from the failed document is not carried into
                // the next message.
                app.reset();
                documentAbsorptionService.putFileInError(bean, DocumentState.PROCESS_ERROR, msg.getScannedFile());
            } catch (OcrException ex) {
                long timeToProcess = System.currentTimeMillis() - timeToProcessStart;
                logger.error(" Get an OCRException during process", ex);
                app.reset();
                // At most three retries (nbTry 0, 1 and 2), and only when the failed run took no
                // longer than acceptableTimeToRetry.
                if (msg.getNbTry() < 3 && timeToProcess <= acceptableTimeToRetry) {
                    msg.setNbTry(msg.getNbTry() + 1);
                    logger.error("Retry to process this file " + msg.getScannedFile().getAbsolutePath(), ex);
                    // The retry goes back through the sender, which is the manager, so it counts
                    // as a new params message there and gets its own StartProcessing/EndProcessing
                    // pair.
                    getSender().tell(msg, getSelf());
                } else {
                    logger.error("can't process " + msg.getScannedFile().getAbsolutePath(), ex);
                    documentAbsorptionService.putFileInError(bean, DocumentState.OCR_ERROR, msg.getScannedFile());
                }
            } catch (Exception ex) {
                logger.error("can't process " + msg.getScannedFile().getAbsolutePath(), ex);
                documentAbsorptionService.putFileInError(bean, DocumentState.UNKNOWN_ERROR, msg.getScannedFile());
            } finally {
                // Runs on every outcome, releasing the path registered by the runner so the same
                // file can be picked up again.
                SharedVariables.getInstance().unRegisterProcessingFile(msg.getScannedFile().getAbsolutePath());
                logger.info("Unregister processing file. Still processing : " + SharedVariables.getInstance().getNbProcessingFile());
                getSender().tell(endProcessing, getSelf());
            }
        } else if (message instanceof ReceiveTimeout) {
            if (app != null) {
                logger.info(" Received Timeout app ");
                app.reset();
            }
            // Disarms the timeout so the reset happens once per idle period rather than repeating.
            getContext().setReceiveTimeout(Duration.Undefined());
        } else {
            logger.info("unhandled message: {}", message);
            unhandled(message);
        }
        // Runs after every message, handled or not.
        System.gc();
        System.runFinalization();
    }
}
