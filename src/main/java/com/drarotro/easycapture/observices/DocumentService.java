/*
 * Reads, searches, lists, reinterprets, deletes, exports and auto-validates stored document beans
 * by combining the document DAOs with DMS tasks, user page rights and the application mode.
 * getStatesDefaultPage turns a user, a state filter and a display mode into the document states
 * that may be shown, and both the listing and the full-text search start from that list. In DMS
 * display, beans are kept only when they match one of the user's unprocessed DMS tasks, and
 * filterDocBeanFromDMS may save beans while it filters. canSendAutomatically gates
 * sendAutomatically, which records states, may build and save account entries, then starts
 * outputs. The only shared state is the injected collaborators.
 */
package com.drarotro.easycapture.observices;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drarotro.easycapture.core.accounting.configuration.AccountingTypeConfig;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.ExportStatusResume;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitPaginated;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.facade.bean.InvoiceWorkflowFacade;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTask;
import com.drarotro.easycapture.core.model.output.dms.workflow.TaskStatus;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PageRight;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;
import com.drarotro.easycapture.core.services.General.AppService;
import com.drarotro.easycapture.core.services.accounting.AEBuilderParams;
import com.drarotro.easycapture.core.services.accounting.AccountEntryBuilderService;
import com.drarotro.easycapture.core.services.accounting.AccountEntryService;
import com.drarotro.easycapture.core.services.accounting.AccountingConfigurationService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.workflow.output.controllers.OutputController;
import com.drarotro.easycapture.core.workflow.output.invoice.OutputFolder;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

import play.Logger;

import src.console.AkkaRunner.AppAkkaRunner;

public class DocumentService {

    /**
     * Used only to log a failed background reinterpretation and the debug line before an automatic
     * send.
     */
    private static final Logger.ALogger logger = Logger.of(DocumentService.class);
    private final DocumentBeanDao documentBeanDao;
    private final DocumentFileDao documentFileDao;
    private final DocumentImageDao documentImageDao;
    private final DocumentDetectionDao documentDetectionDao;
    private final AssociatedTemplateService associatedTemplateService;
    private final BuyerDAO buyerDAO;
    private final AccountingConfigurationService accountingConfigurationService;
    private final ThirdPartService thirdPartService;
    private final AppAkkaRunner appAkkaRunner;

    private final LogService logService;
    private final MessagesI18n messagesI18n;
    private final IDMSService dmsService;

    private final AppService appservice;
    private final OutputFolder outputFolder;
    private final DocumentBeanService documentBeanService;
    private final AccountEntryBuilderService accountEntryBuilderService;
    private final AccountEntryDAO accountEntryDAO;
    private final AppInformationDAO appInformationDao;
    private final OutputController outputController;
    private final AccountEntryService accountEntryService;
    private final InvoiceWorkflowFacade workflowFacade;
    private final DocumentOutputService documentOutputService;


    /**
     * Guice injects every collaborator and the constructor only stores each one in its final
     * field, so the service holds no mutable state of its own.
     */
    @Inject
    public DocumentService(
            DocumentBeanDao pDocumentBeanDaoMongo,
            DocumentFileDao pDocumentFileDaoMongo,
            DocumentImageDao pDocumentImageDaoMongo,
            DocumentDetectionDao pDocumentDetectionDao,
            AssociatedTemplateService pAssociatedTemplateService,
            BuyerDAO buyerDAO,
            LogService pLogService,
            MessagesI18n pMessagesI18n,
            AccountingConfigurationService accountingConfigurationService,
            AppAkkaRunner appAkkaRunner,
            IDMSService dmsService,
            ThirdPartService thirdPartService,
            AppService pAppService,
            OutputFolder outputFolder,
            DocumentBeanService documentBeanService,
            AccountEntryBuilderService pAccountEntryBuilderService,
            AccountEntryDAO pAccountEntryDAO,
            AppInformationDAO pAppInformationDAO,
            OutputController pOutputController,
            AccountEntryService pAccountEntryService,
            InvoiceWorkflowFacade pInvoiceWorkflowFacade,
            DocumentOutputService documentOutputService) {

        this.documentBeanDao = pDocumentBeanDaoMongo;
        this.documentFileDao = pDocumentFileDaoMongo;
        this.documentImageDao = pDocumentImageDaoMongo;
        this.associatedTemplateService = pAssociatedTemplateService;
        this.documentDetectionDao = pDocumentDetectionDao;
        this.accountingConfigurationService = accountingConfigurationService;
        this.logService = pLogService;
        this.messagesI18n = pMessagesI18n;
        this.appAkkaRunner = appAkkaRunner;
        this.dmsService = dmsService;
        this.buyerDAO = buyerDAO;
        this.thirdPartService = thirdPartService;
        this.appservice = pAppService;
        this.outputFolder = outputFolder;
        this.documentBeanService = documentBeanService;
        this.accountEntryBuilderService = pAccountEntryBuilderService;
        this.accountEntryDAO = pAccountEntryDAO;
        this.appInformationDao = pAppInformationDAO;
        this.outputController = pOutputController;
        this.accountEntryService = pAccountEntryService;
        this.workflowFacade = pInvoiceWorkflowFacade;
        this.documentOutputService = documentOutputService;
    }

    public DocumentBean getDocument(String pId) {
        return this.documentBeanDao.getById(pId);
    }

    public void save(DocumentBean pDocumentBean) {
        this.documentBeanDao.save(pDocumentBean);
    }

    /**
     * Returns the DAO's int result unchanged for the given login and console ID.
     */
    public int unlockFromUser(String login, String consoleID) {
        return documentBeanDao.unlockDocumentsFromUserAndClientID(login, consoleID);
    }

    /**
     * Template lookups are cached per template ID, so beans with IDs A, A, B cost two lookups. An
     * ID with no template is never cached, so it is queried again for each bean that carries it.
     */
    public List<DocumentInformation> documentsBeanToDocumentInformation(Iterable<DocumentBean> documentBeans, OBUser user) {
        List<DocumentInformation> documentInformations = new ArrayList<>();
        Map<String, Template> templates = new HashMap<>();
        String templateID;
        for (DocumentBean docBean : documentBeans) {
            templateID = docBean.getTemplateID();
            if (!templates.containsKey(templateID)) {
                // Only the first template returned for a parent ID is used. Any others are
                // ignored.
                Iterable<Template> templatesBdd = associatedTemplateService.getTemplateByParentID(templateID);
                if (templatesBdd.iterator().hasNext()) {
                    templates.put(templateID, templatesBdd.iterator().next());
                }
            }
            documentInformations.add(docBean.toDocumentInformation(templates.get(templateID), user));
        }
        return documentInformations;
    }

    /**
     * @param buyerID      buyer ID
     * @param pThirdPartID third part ID
     * @return <code>true</code> if begins reinterpretation, <code>false</code> otherwise
     */
    public boolean reinterpretDocumentsInBackground(String buyerID, String pThirdPartID, String parentTemplateID, boolean reinterpretEmptyThirdPart, String pTypeID) {
        // A null or empty buyer ID, or a null third-part ID, returns false before any query runs.
        // Case-insensitive "ALL" acts as a wildcard for the buyer, the third part and the type.
        if (buyerID == null || buyerID.isEmpty() || pThirdPartID == null) {
            return false;
        }
        try {
            Iterable<Buyer> buyers;
            if ("ALL".equalsIgnoreCase(buyerID)) {
                buyers = buyerDAO.getAll();
            } else {
                Buyer buyer = buyerDAO.getByID(buyerID);
                if (buyer == null) {
                    return false;
                }
                buyers = getBuyersToReinterpret(buyer);
            }

            boolean reinterpretAllThirdParts = "ALL".equalsIgnoreCase(pThirdPartID);
            Iterable<ThirdPart> thirdParts = null;
            // thirdParts stays null when either the third part or the buyer is "ALL", so a
            // specific third-part ID is ignored whenever the buyer is "ALL". An unknown third-part
            // ID also ends up as null.
            if (!(reinterpretAllThirdParts || "ALL".equalsIgnoreCase(buyerID))) {
                thirdParts = getThirdPartsToReinterpret(pThirdPartID, parentTemplateID);
            }
            Iterable<String> beans = documentBeanDao.getDocumentsToReinterpret(buyers, thirdParts, reinterpretAllThirdParts, reinterpretEmptyThirdPart, pTypeID);
            // true only means the matching bean IDs were handed to appAkkaRunner. It does not
            // report how the reinterpretation went.
            appAkkaRunner.reInterpretDocumentBeans(beans);
            return true;
        } catch (UnknownHostException e) {
            // The UnknownHostException comes from the DAO calls above. It is logged and turned
            // into false instead of being thrown to the caller.
            logger.error("Failed to reinterpret document in background", e);
            return false;
        }
    }

    /**
     * Reinterprets every buyer, every third part and every type, with no parent template, and
     * includes beans with an empty third part.
     */
    public boolean reinterpretDocumentsInBackground() {
        return reinterpretDocumentsInBackground("ALL", "ALL", null, true, "ALL");
    }

    private Iterable<Buyer> getBuyersToReinterpret(Buyer buyer) {
        Iterable<Buyer> buyers;
        if (buyer.getThirdPartSharable()) {
            // Si le mode de contact sur de type entreprise, on lance le
            // rejeu sur tous les documents de son ENTERPRISE.
            buyers = buyerDAO.getShareableBuyers();
        }
        else { // Sinon si c'est par BENEFICIAIRE
            // On lance le rejeu uniquement sur les document
            // BENEFICIAIRe concernée
            buyers = Collections.singleton(buyer);
        }
        return buyers;
    }

    /**
     * With a parent template ID, the third part is expanded to all third parts linked to it for
     * that template. Without one, the third part is used alone, and a missing third part gives
     * null.
     */
    private Iterable<ThirdPart> getThirdPartsToReinterpret(String pThirdPartID, String parentTemplateID) {
        ThirdPart thirdpart = thirdPartService.getThirdPartById(pThirdPartID);
        if (thirdpart != null) {
            if (parentTemplateID != null) {
                return thirdPartService.getAllThirdPartLinksTogether(thirdpart, parentTemplateID);
            }
            return Collections.singleton(thirdpart);
        }
        return null;
    }

    /**
     * Returns an empty string when the bean, its RDocument or the requested page is missing. For
     * example, pageNum 0 reads RDocument page 1.
     */
    public String getTextFromZone(String docId, int pageNum, Rectangle area) {
        DocumentBean docBean = this.documentBeanDao.getById(docId);
        if (docBean != null) {
            RDocument Rdoc = docBean.getRdocument();
            if (Rdoc != null) {
                // The pageNum is ordered from 0-n and The RDoc is from 1-n
                RPage rPage = Rdoc.getPage(pageNum + 1);
                if (rPage != null) {
                    return (rPage.getTextOfZone(area));
                }
            }
        }
        return "";
    }


    /**
     * Walks pages 1 to getNbPage inclusive, because RDocument pages are 1-based, and appends each
     * page's matches in page order. A missing bean or RDocument gives an empty list.
     */
    public List<DetectionUnitPaginated> searchTextOnDocument(String docId, String pText) {
        List<DetectionUnitPaginated> detectionUnits = new ArrayList<>();
        DocumentBean docBean = this.documentBeanDao.getById(docId);
        if (docBean == null) {
            return detectionUnits;
        }
        RDocument Rdoc = docBean.getRdocument();
        if (Rdoc == null) {
            return detectionUnits;
        }
        RPage rPage;
        for (int i = 1; i <= Rdoc.getNbPage(); i++) {
            rPage = Rdoc.getPage(i);
            if (rPage != null) {
                detectionUnits.addAll(rPage.searchText(pText));
            }
        }
        return detectionUnits;
    }

    /**
     * Returns every match in one container with no pagination, and the count is the size of the
     * whole result.
     */
    public DocumentInfoContainer searchTextOnAllDocument(OBUser user, String buyer,
                                                         String pDocumentType, String state, String text, USER_DISPLAY pUserDisplay) {
        DocumentInfoContainer resContainer = new DocumentInfoContainer();
        List<DocumentState> documentStates = getStatesDefaultPage(user, state, pUserDisplay);
        List<DocumentBean> docs;
        // DMS path: narrows to beans tied to the user's unprocessed tasks and the allowed states,
        // runs the text search only on those bean IDs, then keeps the intersection.
        if (pUserDisplay == USER_DISPLAY.DMS && user instanceof DMSUser) {
            DMSUser dmsUser = (DMSUser) user;
            List<DMSTask> dmsTasks = dmsService.getTasks(dmsUser, TaskStatus.NotProcessed);
            List<String> dmsIDs = dmsTasks.stream().map(DMSTask::getIdDMSDocument).collect(Collectors.toList());
            Iterable<DocumentBean> beans = documentBeanDao.getFiltredInvoices(user, dmsIDs, buyer, pDocumentType, documentStates);
            List<String> beanIDs = new ArrayList<>();
            beans.forEach(b -> beanIDs.add(b.getId()));
            Iterable<String> foundBeanIDs = documentDetectionDao.getDocumentIfContains(text, beanIDs);
            List<String> foundBeanIdsList = new ArrayList<>();
            foundBeanIDs.forEach(foundBeanIdsList::add);
            List<DocumentBean> resultDocs = new ArrayList<>();
            // The matching step uses List.contains, so it costs beans times matches. It is skipped
            // entirely when nothing matched.
            if (!foundBeanIdsList.isEmpty()) {
                beans.forEach(b -> {
                    if (foundBeanIdsList.contains(b.getId())) {
                        resultDocs.add(b);
                    }
                });
            }
            // filterDocBeanFromDMS can update and save the matched beans' DMS task as a side
            // effect of this search.
            docs = filterDocBeanFromDMS(dmsTasks, resultDocs, dmsUser);
        } else {
            // Other displays search all detections first, then keep only IDs that pass the buyer,
            // type and state filters.
            Iterable<String> beans = documentDetectionDao.getDocumentIfContains(text);
            docs = this.getByIdAndFilters(Lists.newArrayList(beans), user, buyer, pDocumentType, documentStates);
        }
        resContainer.setDocumentInformations(this.documentsBeanToDocumentInformation(docs, user));
        resContainer.setCountDocuments(docs.size());
        return resContainer;
    }

    /**
     * Empty states return an empty list without a query. Otherwise all filtered invoices are
     * loaded with limit -1 and page 0, and filtered in memory by membership in ids. A null DAO
     * result also gives an empty list.
     */
    private List<DocumentBean> getByIdAndFilters(List<String> ids, OBUser user, String buyer, String pDocumentType,
                                                 List<DocumentState> documentStates) throws DaoDatabaseException {
        if (documentStates.isEmpty()) {
            return Collections.emptyList();
        }

        Iterable<DocumentBean> beans = documentBeanDao.getFiltredInvoices(user, -1, 0, buyer, pDocumentType, documentStates);
        if (beans != null) {
            List<DocumentBean> finalBeans = new ArrayList<>();
            for (DocumentBean b : beans) {
                if (ids.contains(b.getId())) {
                    finalBeans.add(b);
                }
            }
            return finalBeans;
        }

        return Collections.emptyList();
    }


    /**
     * The DMS deletion runs first, so if it throws, the database records are left in place.
     */
    public void deleteDocumentBeanInBDDandDMS(DocumentBean docBean, boolean pForceDelete) {
        dmsService.deleteDocument(docBean, pForceDelete);
        deleteDocumentBeanInBDD(docBean);
    }

    /**
     * Image and file records are removed by the bean's file ID before the bean itself is removed.
     */
    public void deleteDocumentBeanInBDD(DocumentBean docBean) {
        this.documentImageDao.removeByFileID(docBean.getFileId());
        this.documentFileDao.remove(docBean.getFileId());
        this.documentBeanDao.remove(docBean);
    }

    /**
     * Return the state documents allowed by the default page.
     */
    private List<DocumentState> getStatesDefaultPage(OBUser pUser, String pState, USER_DISPLAY pUserDisplay) {
        // The state "_" builds the list from page rights, the application mode and the display.
        // Example: a user with both VIDEOCODAGE and ACCOUNTS_ENTRY rights, in ACCOUNTING mode with
        // DMS display, gets seven states, and the list grows past its initial capacity of 3.
        if ("_".equals(pState)) {
            // Pas de restriction d'état.
            List<DocumentState> documentStates = new ArrayList<>(3);
            if (pUser.canAccessPage(PageRight.PAGE_RIGHT.VIDEOCODAGE)) {
                documentStates.add(DocumentState.REINTERPRETATION);
                documentStates.add(DocumentState.SEND_IN_PROGRESS);
                documentStates.add(DocumentState.WORKFLOW_DONE);
            }
            if (appservice.getApplicationMode().equals("ACCOUNTING")) {
                // Accounting mode
                if (pUser.canAccessPage(PageRight.PAGE_RIGHT.ACCOUNTS_ENTRY)) {
                    documentStates.add(DocumentState.VIDEOCODAGE_DONE);
                }
                if (pUserDisplay == USER_DISPLAY.DMS) {
                    documentStates.add(DocumentState.ENTRY_DONE);
                    documentStates.add(DocumentState.ANALYTICAL_BREAKDOWN_DONE);
                }

            }

            if (pUserDisplay == USER_DISPLAY.DMS) {
                documentStates.add(DocumentState.DOCUMENT_FINAL);
            }
            return documentStates;
        }
        // Any other value must be an exact DocumentState name, because valueOf throws
        // IllegalArgumentException otherwise. A state the user cannot access yields an empty list,
        // which callers treat as nothing to show.
        if (pUser.canAccessState(DocumentState.valueOf(pState))) {
            return Collections.singletonList(DocumentState.valueOf(pState));
        }
        return Collections.<DocumentState>emptyList();
    }

    /**
     * Return a container of documentInformation from the filtred list of
     * documents. If the application is a DMS mode the returned object will
     * contains the list of filtred task from DMS.
     * <p>
     * If user display is CAPTURE contains the list of
     * documentInformation paginated and the total count of documents in
     * workflow ongoing.
     */
    public DocumentInfoContainer getFilteredInvoiceDocs(OBUser user, int limit, int page, String buyer, String pDocumentType, String state, USER_DISPLAY pUserDisplay, String taskID) {
        long countDocuments;
        List<DocumentInformation> informations = null;
        List<DocumentState> documentStates = getStatesDefaultPage(user, state, pUserDisplay);
        DocumentInfoContainer resContainer = new DocumentInfoContainer();
        // An empty container, with no list and no count set, means the user may see no state.
        if (documentStates.isEmpty()) {
            return resContainer;
        }
        // The task filter is built from all task-matched beans before the taskID narrowing, so its
        // choices cover the whole set. The count and the in-memory page come from the narrowed
        // list.
        if (pUserDisplay == USER_DISPLAY.DMS && user instanceof DMSUser) {
            DMSUser dmsUser = (DMSUser) user;
            List<DocumentBean> filteredDocumentBeans = getDocumentBeansFilteredByDMSTask(buyer, pDocumentType, documentStates, dmsUser);
            resContainer.setFilterTasks(dmsService.buildTaskFilter(filteredDocumentBeans, dmsUser));

            filteredDocumentBeans = dmsService.filtrerDocumentBeanFromTaskID(filteredDocumentBeans, taskID, dmsUser);

            int maxSize = filteredDocumentBeans.size();
            resContainer.setCountDocuments(maxSize);
            informations = paginateDocBeansToInformation(limit, page, filteredDocumentBeans, maxSize, user);
            resContainer.setDocumentInformations(informations);
        } else if (pUserDisplay == USER_DISPLAY.CAPTURE) {
            Iterable<DocumentBean> documentBeans = documentBeanDao.getFiltredInvoices(user, limit, page, buyer, pDocumentType, documentStates);
            informations = documentsBeanToDocumentInformation(documentBeans, user);
            countDocuments = this.countFiltredInvoiceDocs(user, buyer, pDocumentType, documentStates);
            resContainer.setDocumentInformations(informations);
            resContainer.setCountDocuments(countDocuments);
        }
        return resContainer;
    }

    private List<DocumentBean> getDocumentBeansFilteredByDMSTask(String buyer, String pDocumentType,
                                                                  List<DocumentState> documentStates, DMSUser dmsUser) {
        // Only unprocessed tasks count. Their DMS document IDs restrict the bean query before the
        // task match is checked per bean.
        List<DMSTask> dmsTasks = dmsService.getTasks(dmsUser, TaskStatus.NotProcessed);
        List<String> dmsIDs = dmsTasks.stream().map(DMSTask::getIdDMSDocument).collect(Collectors.toList());

        Iterable<DocumentBean> beans = documentBeanDao.getFiltredInvoices(dmsUser, dmsIDs, buyer, pDocumentType, documentStates);
        return filterDocBeanFromDMS(dmsTasks, beans, dmsUser);
    }

    /**
     * Example: limit 10, page 2, 25 beans gives start 20 and end 30, capped to 25, so subList(20,
     * 25). Limit -1 on page 0 makes end maxSize and returns every bean. A start past maxSize
     * returns an empty list.
     */
    private List<DocumentInformation> paginateDocBeansToInformation(int limit, int page, List<DocumentBean> filteredDocumentBeans, int maxSize, OBUser user) {
        int start = limit * page;
        int end = start + limit;
        end = (limit >= 0 && end <= maxSize) ? end : maxSize;
        return (start > maxSize) ? Collections.emptyList() :
                documentsBeanToDocumentInformation(filteredDocumentBeans.subList(start, end), user);
    }

    /**
     * Keeps only beans whose DMS output ID equals the DMS document ID of some task. Beans with no
     * DMS output or no ID are dropped.
     */
    private List<DocumentBean> filterDocBeanFromDMS(List<DMSTask> dmsTasks, Iterable<DocumentBean> documentBeans, DMSUser pDmsUser) {
        List<DocumentBean> filteredDocumentBeans = new ArrayList<>();
        documentBeans.forEach(d -> {
            DocumentOutputDMS dmsOutput = d.getDocumentOutputs().getDMSOutput();
            if (dmsOutput != null && dmsOutput.getIdDMSDocument() != null) {
                if (dmsTasks.stream().anyMatch(task -> {
                    if (task != null && dmsOutput.getIdDMSDocument().equals(task.getIdDMSDocument())) {
                        DMSTask taskActual = dmsOutput.getTask(pDmsUser);
                        // When the user's stored task on the output is missing or differs from the
                        // matching task, it is replaced and the bean is saved. anyMatch stops at
                        // the first match, so only that task is stored.
                        if (taskActual == null || !taskActual.equals(task)) {
                            dmsOutput.removeTask(taskActual);
                            dmsOutput.addTask(task);
                            this.documentBeanDao.save(d);
                        }
                        return true;
                    }
                    return false;
                })) {
                    filteredDocumentBeans.add(d);
                }
            }
        });

        return filteredDocumentBeans;
    }

    /**
     * Return the max count of documents possible limiting the same way as in getFilteredInvoiceDocs().
     */
    public long countFiltredInvoiceDocs(OBUser user, String buyer, String pDocumentType, List<DocumentState> documentStates) {
        // Empty states return 0 without querying, the same short-circuit getFilteredInvoiceDocs
        // uses.
        if (documentStates.isEmpty()) {
            return 0;
        }
        return documentBeanDao.countFiltredInvoices(user, buyer, pDocumentType, documentStates);
    }

    /**
     * Pagination of waiting documents is done by the DAO, and countDocumentToExport gives the
     * matching total.
     */
    public List<DocumentInformation> getDocumentToExport(OBUser user, int pLimit, int pPage, String buyer, String pDocumentType) {
        Iterable<DocumentBean> beans = documentBeanDao.getWaitingDocuments(user, pLimit, pPage, buyer, pDocumentType);
        return documentsBeanToDocumentInformation(beans, user);
    }

    public long countDocumentToExport(OBUser user, String buyer, String pDocumentType) {
        return documentBeanDao.countWaitingDocuments(user, buyer, pDocumentType);
    }

    /**
     * Loads the beans, refreshes their buyer and third part, lets outputFolder produce one output
     * per bean, then records each output on its bean.
     */
    public void exportDocuments(String[] idBeansToExport, OBUser pUser) {

        Iterable<DocumentBean> beans = documentBeanDao.getById(idBeansToExport);
        List<DocumentBean> beanList = Lists.newArrayList(beans);
        // The refresh runs before outputFolder.apply, so the output step sees the refreshed buyer
        // and third part.
        beanList.forEach(documentBeanService::refreshBuyerAndThirdPart);

        Map<DocumentBean, DocumentOutput> mapOutput = outputFolder.apply(beanList, pUser);
        // The group log is written only when every output is SENT, and allMatch is also true for
        // an empty map. The log joins all requested IDs with ";".
        if (mapOutput.values().stream().allMatch(d -> d.getState() == DocumentOutput.STATE.SENT)) {
            logService.sendAddLog(
                    new Log(messagesI18n.getMessage("log.message.document.send.group.folder"),
                            Log.ACTION.SEND, Log.TOPIC.DOCUMENTS,
                            String.join(";", idBeansToExport),
                            pUser.getLogin()));
        }

        // Every output is recorded whatever its state, always with false as the last argument.
        mapOutput.forEach((b, d) -> documentOutputService.changeOutput(b.getId(), d, pUser, false));
    }

    public Iterable<DocumentBean> getDocumentExportNotSend(String[] idBeans) {
        return documentBeanDao.getNotSentDocumentFromId(idBeans);
    }

    /**
     * Returns one ExportStatusResume per requested ID, or an empty list when no general accounting
     * configuration exists. A missing bean is Refused. A type with no config or no export lock is
     * Validated and unblocked. The rest are checked against DMS.
     */
    public List<ExportStatusResume> checkAccountingExport(String[] idBeans) {

        List<ExportStatusResume> resume = new ArrayList<>();
        GeneralAccountingConfiguration generalAccountingConf = accountingConfigurationService.getConfig();
        if (generalAccountingConf != null) {
            // Beans are grouped by their accounting configuration so that DMS is asked once per
            // configuration.
            HashMap<AccountingTypeConfig, List<DocumentBean>> beansByIDWorkflowTask = new HashMap<>();

            for (String id : idBeans) {
                // Each resume starts as Waiting and blocked. Refused entries keep block set to
                // true.
                ExportStatusResume ex = new ExportStatusResume(id, TaskStatus.Waiting, true);
                DocumentBean doc = documentBeanDao.getById(id);
                if (doc != null) {
                    AccountingTypeConfig acConfig = generalAccountingConf.getConfigFromDocType(doc.getDocumentType());
                    if (acConfig != null && acConfig.getLockAccountingExport()) {
                        if (!beansByIDWorkflowTask.containsKey(acConfig)) {
                            beansByIDWorkflowTask.put(acConfig, new ArrayList<>());
                        }
                        beansByIDWorkflowTask.get(acConfig).add(doc);
                    } else {
                        ex.setExportStatus(TaskStatus.Validated);
                        ex.setBlock(false);
                        resume.add(ex);
                    }
                } else {
                    ex.setExportStatus(TaskStatus.Refused);
                    resume.add(ex);
                }
            }
            // Grouped results are appended after the directly resolved ones, in HashMap iteration
            // order, so the result order need not match idBeans.
            beansByIDWorkflowTask.forEach((acConf, beans) -> {
                List<String> idDMSs = beans.stream()
                        .map(b -> b.getDocumentOutputs().getIDDMS())
                        .collect(Collectors.toList());
                Map<String, TaskStatus> status = dmsService.checkIfDocumentsHasValidateTaskOrWorkflow(idDMSs, acConf.getWorkflowTask());
                beans.forEach(b -> {
                    TaskStatus taskStatus = status.get(b.getDocumentOutputs().getIDDMS());
                    // An ID that DMS did not report counts as NotProcessed. The export is blocked
                    // only when the config's checking type is LOCK.
                    if (taskStatus == null) {
                        taskStatus = TaskStatus.NotProcessed;
                    }
                    resume.add(new ExportStatusResume(b.getId(), taskStatus, acConf.getCheckingType() == AccountingTypeConfig.CheckingType.LOCK));
                });
            });
        }
        return resume;
    }

    /**
     * @return true if the bean can be sent automatically, false otherwise
     */
    public boolean canSendAutomatically(DocumentBean bean, Template template, OBUser pUser, boolean pIsOneClickSend) {
        // All conditions must hold. Example: a complete, non-duplicated bean that is locked by
        // another user fails. pIsOneClickSend skips the template's auto-send flag but not the
        // other checks.
        return (bean != null && pUser != null && template != null &&
                (pIsOneClickSend || template.getAutoSend()) &&
                !bean.isDuplicated() &&
                (!bean.isLocked() || pUser.getId().equals(bean.getUserEditingIDUser())) &&
                documentBeanService.checkIsComplete(bean, template));
    }

    /**
     * Returns the state reached before output: VIDEOCODAGE_DONE, or ENTRY_DONE when every
     * generated account entry is valid. The state handed to initOutput can further become
     * DOCUMENT_FINAL.
     */
    public DocumentState sendAutomatically(DocumentBean bean, Template template, OBUser pUser, boolean pAutomatically) {
        DocumentState beanStateBeforeOutput = DocumentState.VIDEOCODAGE_DONE;

        DocumentState successState = DocumentState.VIDEOCODAGE_DONE;
        // VIDEOCODAGE_DONE is recorded for the user every time, before any accounting step.
        bean.getDocStatesManager().addDocState(pUser.getId(), pUser.getLogin(), DocumentState.VIDEOCODAGE_DONE, 0);
        AppInformation.OUTPUT outputToTrigger = AppInformation.OUTPUT.AFTER_VIDEOCODAGE;
        if (template.getAccountingEnable() && template.getAutoValidAccountEntries()) {
            // On construit les imputations d'une facture.
            AEBuilderParams params = accountEntryBuilderService.build(bean, pUser);

            List<AccountEntry> accountEntries = accountEntryBuilderService.generateAccountEntry(params);
            if (!accountEntries.isEmpty()) {
                // On supprimer les entrées vide.
                String uniqueValidationID = ObjectId.get().toHexString();
                accountEntries.forEach(a -> {
                    a.cleanEntries();
                    a.setUniqueValidationID(uniqueValidationID);
                });


                // If any entry is invalid, none are saved, and both the state and the output
                // trigger stay at the videocoding values.
                if (accountEntries.stream().allMatch(e -> e.isValid(params.getGeneralAccountingConfiguration(), params.getAnalyticalBreakdown()))) {
                    successState = DocumentState.ENTRY_DONE;

                    beanStateBeforeOutput = DocumentState.ENTRY_DONE;
                    bean.getDocStatesManager().addDocState(pUser.getId(), pUser.getLogin(), DocumentState.ENTRY_DONE, 0);
                    // The document's current entries are deleted before the new ones are saved, so
                    // the new set replaces them.
                    accountEntryDAO.deleteCurrentAccountEntryByDocumentBean(bean.getId());
                    accountEntries.forEach(e -> accountEntryService.saveAccountsEntries(pUser, e));
                    outputToTrigger = AppInformation.OUTPUT.AFTER_ACCOUNTS_ENTRY;
                }
            }
        }
        List<StandardOutput> send = appInformationDao.getAppInformation().getStandardOutputFromUsage(outputToTrigger);
        // With accounting disabled, output starts even when no standard output is configured for
        // the trigger.
        if (!send.isEmpty() || !template.getAccountingEnable()) {
            logger.debug("Send invoice " + bean.getFilename() + " and clean previews.");
            // The target state is DOCUMENT_FINAL in VIDEOCODAGE mode or without accounting.
            // Otherwise it stays VIDEOCODAGE_DONE or ENTRY_DONE.
            if (appservice.getApplicationMode().equals("VIDEOCODAGE") || !template.getAccountingEnable()) {
                successState = DocumentState.DOCUMENT_FINAL;
            }
            // initOutput must run before sendOutput. It receives the bean's current state as well
            // as the target state and the outputs.
            documentOutputService.initOutput(bean, successState, bean.getState(), send);
            outputController.sendOutput(bean, pUser, pAutomatically);
        }
        return beanStateBeforeOutput;
    }


    /**
     * Each found bean is either sent and added to the result with its pre-output state, or handed
     * to workflowFacade.lock. IDs with no bean are skipped silently.
     */
    public List<OBPairValue<DocumentState, String>> validateOneClicDocuments(String[] pIDBeans, OBUser pUser) {
        List<OBPairValue<DocumentState, String>> validatedBeansID = new ArrayList<>();

        for (String idBean : pIDBeans) {
            DocumentBean bean = documentBeanService.getDocById(idBean);
            // A bean with no third part gets a null template, so canSendAutomatically returns
            // false and the bean goes to the lock branch.
            Template template = (bean == null || bean.getThirdPart() == null) ? null : associatedTemplateService.loadIndexesByThirdPart(bean.getThirdPart().getId(), bean.getTemplateID());
            if (bean != null) {
                if (canSendAutomatically(bean, template, pUser, true)) {
                    logService.sendAddLog(
                            new Log(messagesI18n.getMessage("log.message.document.validate.oneclic"), Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS,
                                    bean.getId(), pUser.getLogin()));
                    // The one-click check passes true, but sendAutomatically itself is called with
                    // pAutomatically set to false.
                    validatedBeansID.add(new OBPairValue<>(sendAutomatically(bean, template, pUser, false), idBean));
                } else {
                    workflowFacade.lock(null, pUser, bean, false);
                }
            }
        }
        return validatedBeansID;
    }

    /**
     * Loads the bean by ID and returns what documentBeanService.refreshBuyerAndThirdPart gives
     * back for it.
     */
    public DocumentBean refreshBuyerAndThirdPart(String pDocument) {
        DocumentBean doc = getDocument(pDocument);
        return documentBeanService.refreshBuyerAndThirdPart(doc);
    }
}
