/*
 * Drives a document's exports to a folder connector and to a DMS. sendOutput posts a DoOutput
 * message to the output actor, which calls apply on its injected controller. applyPriv takes the
 * document's in-progress outputs, puts DMS first and runs the matching handler under a class-wide
 * lock. When none are in progress, it checks whether the document is finished and unlocks it.
 * Folder export sends at once, sends a batch of waiting documents once a configured count is
 * reached, or marks the output WAITING. The other public methods validate an external DMS task,
 * check that configured outputs are reachable, and refresh DMS task and index data on a bean.
 */
package com.drarotro.easycapture.core.workflow.output.controllers;

import akka.actor.ActorRef;
import akka.pattern.Patterns;

import com.google.inject.Inject;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.facade.bean.InvoiceWorkflowFacade;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputFolder;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputs;
import com.drarotro.easycapture.core.model.connectors.output.WindowsFolder;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTask;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.connectors.ConnectorService;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.workflow.output.invoice.InvoiceDMSOutput;
import com.drarotro.easycapture.core.workflow.output.invoice.OutputFolder;
import com.drarotro.easycapture.observices.DocumentOutputService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Named;

import play.Logger;

/**
 * Controller gérant la partie output (Dossier / DMS)
 */
public class OutputController {
    /**
     * fixme to review : seul endroit ou le lock du service output est utilisé. Ne sert peut-être à rien
     */
    private static final Object lock = new Object();

    private final OutputFolder folderOutput;
    private final InvoiceDMSOutput dmsOutput;
    private final DMSConfigDAO dmsConfigDAO;
    private final DocumentBeanDao documentBeanDao;
    private final IOBConfiguration conf;
    private final LogService logService;
    private final IDMSService dmsService;
    private final DocumentBeanService documentBeanService;
    private final MessagesI18n messagesI18n;
    /**
     * The actor that sendOutput posts to; it in turn calls apply on its injected OutputController.
     */
    private final ActorRef outputActor;
    private final ConnectorService connectorService;
    private final DocumentOutputService documentOutputService;
    private final AssociatedTemplateService associatedTemplateService;
    private final InvoiceWorkflowFacade invoiceFacade;

    private static final Logger.ALogger logger = Logger.of(OutputController.class);

    @Inject
    private OutputController(@Named("OutputActor") ActorRef pOutputActor, //
                             OutputFolder pOutputFolder, //
                             IOBConfiguration pConfiguration, //
                             DMSConfigDAO pDMSConfigDAO, //
                             InvoiceDMSOutput pInvoiceDMSOutput, //
                             DocumentBeanDao pDocumentBeanDao, //
                             LogService logService, //
                             IDMSService dmsService, //
                             DocumentBeanService pDocumentBeanService, //
                             MessagesI18n pMessagesI18n, //
                             ConnectorService connectorService, //
                             DocumentOutputService documentOutputService, //
                             AssociatedTemplateService associatedTemplateService, //
                             InvoiceWorkflowFacade invoiceFacade) {
        this.folderOutput = pOutputFolder;
        this.conf = pConfiguration;
        this.dmsService = dmsService;
        this.logService = logService;
        this.dmsConfigDAO = pDMSConfigDAO;
        this.dmsOutput = pInvoiceDMSOutput;
        this.documentBeanDao = pDocumentBeanDao;
        this.outputActor = pOutputActor;
        this.documentBeanService = pDocumentBeanService;
        this.messagesI18n = pMessagesI18n;
        this.connectorService = connectorService;
        this.documentOutputService = documentOutputService;
        this.associatedTemplateService = associatedTemplateService;
        this.invoiceFacade = invoiceFacade;
    }

    /**
     * Entry point used by OutputActor; every exception from the output logic is caught and logged
     * here, so none propagates to the actor.
     */
    public void apply(OutputActorMessage.DoOutput msg) {
        try {
            this.applyPriv(msg.bean, msg.user, msg.automatically);
        } catch (Exception e) {
            logger.error("Error in Output controller", e);
        }
    }

    /**
     * Contact l'actor Output qui traite tous les outputs de manière asynchrone
     */
    public void sendOutput(DocumentBean bean, OBUser user, boolean automatically) {
        try {
            // Returns as soon as the message is handed over; 1000 ms is only the ask timeout, the
            // returned future is not kept, and the output itself runs later on the actor.
            Patterns.ask(this.outputActor, new OutputActorMessage.DoOutput(bean, user, automatically), 1000L);
        } catch (Exception e) {
            logger.error("Failed to output", e);
        }
    }

    /**
     * Returns true only when the user is a DMSUser, the bean and its outputs are non-null, a task
     * exists for that user and the DMS service accepts it. In every other case it returns false
     * and changes nothing.
     */
    public boolean handleExternTaskValidation(OBUser user, DocumentBean bean, boolean pDMSTaskValidation) {
        if (user instanceof DMSUser && bean != null && bean.getDocumentOutputs() != null) {
            DMSUser dmsUser = (DMSUser) user;

            DMSTask task = bean.getDocumentOutputs().getExternalTask(dmsUser);
            if (task != null && dmsService.validateTaskForDocument(bean, task.getIdTask(), pDMSTaskValidation, dmsUser)) {
                // Reset before saving, so the stored bean no longer holds the validated task.
                bean.getDocumentOutputs().resetExternalTask();
                documentBeanDao.save(bean);
                return true;
            }
        }
        return false;
    }

    /**
     * Logique métier : applique les output
     *
     * @param bean le document à output
     * @param user l'utilisateur tournant le workflow
     */
    private void applyPriv(DocumentBean bean, OBUser user, boolean automatically) {
        // A null bean is ignored; otherwise getDocumentOutputs() must be non-null, as it is
        // dereferenced without a check.
        if (bean == null) {
            return;
        }
        DocumentOutputs documentOutputs = bean.getDocumentOutputs();
        List<DocumentOutput> outputs = documentOutputs.getOutput(DocumentOutput.STATE.IN_PROGRESS);
        // Sorted in place before the loop so a DMS output is handled before a folder one, e.g.
        // [FOLDER, DMS] becomes [DMS, FOLDER].
        reorderOutputsByPriority(outputs);
        // The lock is static, so only one thread at a time runs this block, across all controller
        // instances.
        synchronized (lock) {
            //Si aucun output en cours
            if (outputs.isEmpty()) {
                // Verifie si le document est terminé et le met à jour le cas échéant
                documentOutputService.checkDocumentFinishOutputStatus(bean);
                invoiceFacade.unlockForUser(bean.getId(), null, true, user);
            } else {
                // Each in-progress output runs its handler once; types other than FOLDER and DMS
                // fall to default and are skipped.
                for (DocumentOutput output : outputs) {
                    switch (output.getOutputKey()) {
                        case FOLDER:
                            handleFolderOutput(bean, user, automatically);
                            break;
                        case DMS:
                            handleDMSOutput(bean, user, automatically);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void handleDMSOutput(DocumentBean bean, OBUser user, boolean automatically) {
        // Buyer and third party are refreshed first, and the returned bean replaces the argument,
        // so the DMS export works on the refreshed bean.
        bean = documentBeanService.refreshBuyerAndThirdPart(bean);
        DocumentOutputDMS documentOutputDMS = dmsOutput.apply(bean, user);
        // Records the DMS result against the document id, passing the automatically flag through
        // unchanged.
        documentOutputService.changeOutput(bean.getId(), documentOutputDMS, user, automatically);
    }

    private void handleFolderOutput(DocumentBean bean, OBUser user, boolean automatically) {
        DocumentOutputs beanOutputs = bean.getDocumentOutputs();
        DocumentOutput previousOutput = beanOutputs.getOutput(OutputType.FOLDER);
        // A folder output already SENT is not sent again; a missing output or any other state
        // continues.
        if (previousOutput != null && previousOutput.getState() == DocumentOutput.STATE.SENT) {
            return;
        }

        WindowsFolder connector = connectorService.getSpecificConnector(WindowsFolder.class);
        // Without a WindowsFolder connector nothing happens and the folder output state is left as
        // it was.
        if (connector == null)
            return;
        // Without scheduled export the document is not sent here but only marked WAITING.
        if (!connector.getScheduledExport()) {
            pushDocToFolderBundle(bean, user, automatically);
            return;
        }
        // The batch always starts with the current document, then adds waiting documents chosen by
        // the connector's gather option; a missing buyer or third party adds nothing.
        List<DocumentBean> beans = new ArrayList<>();
        beans.add(bean);
        // Gathering happens only when the batch size is above one; at one or less, the single
        // document already passes the size check below.
        if (connector.getNbScheduledDocuments() > 1) {
            switch (connector.getGatherOption()) {
                case BUYER:
                    if (bean.getBuyer() != null) {
                        documentBeanDao.getWaitingDocumentsByBuyer(bean.getBuyer().getId()).forEach(beans::add);
                    }
                    break;
                case THIRDPART:
                    if (bean.getThirdPart() != null) {
                        documentBeanDao.getWaitingDocumentsByThirdPart(bean.getThirdPart().getId()).forEach(beans::add);
                    }
                    break;
                case DOCUMENT_TYPE:
                    documentBeanDao.getWaitingDocumentsByDocumentType(bean.getDocumentType()).forEach(beans::add);
                    break;
                case ALL:
                    documentBeanDao.getWaitingDocuments().forEach(beans::add);
                    break;
                default:
                    break;
            }
        }
        // Example: with batch size 5 and gathering by buyer, 3 waiting documents give 4 beans, so
        // this document is marked WAITING; 4 waiting documents give 5 beans, and all five are sent
        // together.
        if (beans.size() >= connector.getNbScheduledDocuments()) {
            // Calls the buyer and third-party refresh for each bean before the folder export runs.
            beans.forEach(documentBeanService::refreshBuyerAndThirdPart);
            Map<DocumentBean, DocumentOutput> mapOutput = folderOutput.apply(beans, user);
            // The grouped-send log entry is written only when every returned output is SENT; it
            // lists the batch document ids joined by ';' with the user's login.
            if (mapOutput.values().stream().allMatch(d -> d.getState() == DocumentOutput.STATE.SENT)) {
                logService.sendAddLog(
                        new Log(messagesI18n.getMessage("log.message.document.send.group.folder"), Log.ACTION.SEND, Log.TOPIC.DOCUMENTS,
                                beans.stream().map(DocumentBean::getId).collect(Collectors.joining(";")), user.getLogin()));
            }
            // Every returned output is recorded, sent or not, against the id of its own bean.
            mapOutput.forEach((b, d) -> documentOutputService.changeOutput(b.getId(), d, user, automatically));
        } else {
            pushDocToFolderBundle(bean, user, automatically);
        }
    }

    private void pushDocToFolderBundle(DocumentBean bean, OBUser user, boolean automatically) {
        // Reuses the document's existing folder output when there is one, else creates a new one,
        // so a WAITING state is recorded either way.
        DocumentOutputFolder documentOutputFolder =
                (DocumentOutputFolder) bean.getDocumentOutputs().getOutput(OutputType.FOLDER);
        if (documentOutputFolder == null)
            documentOutputFolder = new DocumentOutputFolder();
        documentOutputFolder.setState(DocumentOutput.STATE.WAITING);
        documentOutputService.changeOutput(bean.getId(), documentOutputFolder, user, automatically);
    }

    /**
     * The comparator puts DMS before any other type and returns 1 for every other differing pair;
     * List.sort is stable, so outputs of the same type keep their relative order.
     */
    private void reorderOutputsByPriority(List<DocumentOutput> standardOutputs) {
        standardOutputs.sort((o1, o2) -> {
            if (o1.getOutputKey() == o2.getOutputKey())
                return 0;
            if (o1.getOutputKey() == OutputType.DMS)
                return -1;
            return 1;
        });
    }

    /**
     * Returns true unless "DMS" is among the configured output methods; then it needs a stored DMS
     * config and a successful connection check, and a missing config or failed check gives false.
     */
    public boolean canValidate() {
        // si tous les outputs sont valides on passe, sinon...
        List<String> listOutput = getOutputMethods();
        if (listOutput.contains("DMS")) {
            DMSConfig dmsConfig = dmsConfigDAO.getDMSConfig();
            if (dmsConfig != null) {
                // The stored config is loaded into the DMS service before the connection is
                // tested.
                this.dmsService.initDMSConfig(dmsConfig);
                if (this.dmsService.checkConnexion()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public List<String> getOutputMethods() {
        // Reads the "tools.output" array from configuration; the list from Arrays.asList is
        // fixed-size.
        return Arrays.asList(conf.getStringArray("tools.output"));
    }

    /**
     * Fonction MET A JOUR les informations d'indexation du DMS.
     */
    public void fillOutputInformation(DocumentBean pBean, OBUser pUser) {
        // A null bean returns at once. The task refresh below applies only to DMS users, while the
        // index refresh runs for any user.
        if (pBean == null)
            return;

        DMSUser dmsUser = (pUser instanceof DMSUser) ? (DMSUser) pUser : null;
        //Cas où l'output est une task dms :
        if(dmsUser != null) {
            // The DMS output may be absent; then there is no task to refresh.
            DMSTask oldDMSTask = pBean.getDocumentOutputs().getDMSOutput() != null ? pBean.getDocumentOutputs().getDMSOutput().getTask(dmsUser) : null;
            if(oldDMSTask != null) { //On rafraichit la tache
                DMSTask newDMSTask = dmsService.getTask(oldDMSTask.getIdTask(), dmsUser);
                if(newDMSTask != null) { //On récupère les actions
                    // The task fetched from the DMS takes over the old task's available actions,
                    // so they survive the refresh.
                    newDMSTask.setAvailableActions(oldDMSTask.getAvailableActions());

                    // The old task is replaced only by a refreshed one; when the DMS returns
                    // nothing, it is kept.
                    pBean.getDocumentOutputs().getDMSOutput().removeTask(oldDMSTask);
                    pBean.getDocumentOutputs().getDMSOutput().addTask(newDMSTask);
                }
            }
        }


        // Indexes are refreshed only after video-coding has passed and when the document has a
        // non-empty DMS id; refreshDocumentIndexFromDMS() is called only once those hold, and must
        // return true.
        if (pBean.getState().isVideocodagePassed() && pBean.getDocumentOutputs().getIDDMS() != null && !pBean.getDocumentOutputs().getIDDMS().isEmpty() && dmsService.refreshDocumentIndexFromDMS()) {
            // The template is loaded for the bean's third party and template id, then passed with
            // the current indexes to the DMS refresh.
            Template template = associatedTemplateService.loadIndexesByThirdPart(pBean.getThirdPart(), pBean.getTemplateID());
            FlatDocumentIndexes flatDocumentIndexes =
                    dmsService.refreshFlatDocumentIndexes(pBean.getDocumentOutputs().getIDDMS(), template, pBean.getFlatDocumentIndexes());
            // A null result leaves the existing indexes in place.
            if (flatDocumentIndexes != null)
                pBean.setFlatDocumentIndexes(flatDocumentIndexes);
        }


    }
}
