/*
 * Runs the capture workflow for one invoice document bean: it picks a template, may recompute the
 * indexes and check for duplicates, marks the bean as done, saves it, and may send it on
 * automatically. apply delegates to applyPriv, which drives the private methods in a fixed order:
 * template lookup, then the index search, then the duplicate check, then saving. A bean in
 * REINTERPRETATION state is treated as a rerun. Its buyer and third part are refreshed first, and
 * the document counter, creation date and end-of-interpretation log are skipped.
 */
package src.workflow;

import com.google.inject.Inject;
import com.drarotro.common.utils.MongoUtil;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAOUtil;
import com.drarotro.easycapture.core.dao.licence.mongoImpl.LicencesInfoDAOmongoImpl;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;
import com.drarotro.easycapture.core.services.document.FlatDocumentIndexService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.transcod.TranscodValueService;
import com.drarotro.easycapture.core.template.CustomType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.observices.DocumentService;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import play.Logger;
import play.libs.Json;

import src.workflow.finder.IndexesFinder;
import src.workflow.finder.ScriptedIndexesFinder;

public class InvoiceWorkflow implements BeanWorkflow{

private static final  Logger.ALogger logger = Logger.of(InvoiceWorkflow.class);



    @Inject
    private DocumentBeanDao docBeanDao;
    @Inject
    private DocumentDetectionDao documentDetectionDao;
    @Inject
    private AssociatedTemplateService associatedTemplateService;
    @Inject
    private TemplateLoader templateloader;
    @Inject
    private LogService logService;
    @Inject
    private MessagesI18n messagesI18n;
    @Inject
    private BuyerService buyerService;
    @Inject
    private ThirdPartService thirdPartService;
    @Inject
    private IndexesFinder indexFinder;
    @Inject
    private ScriptedIndexesFinder scriptedIndexesFinder;
    @Inject
    private DocumentBeanService documentBeanService;
    @Inject
    private DocumentService documentService;
    @Inject
    private FlatDocumentIndexService flatDocumentIndexService;
    @Inject
    private TranscodValueService transcodValueService;


    @Override
    public void apply(DocumentBean bean, boolean needCheckDuplicate, boolean forceIndexInterpretation) {
        applyPriv(bean,needCheckDuplicate, forceIndexInterpretation);
    }


    /**
     * Opens a licence DAO on the application Mongo database and increments the processed-document
     * count; a host lookup failure is logged and reported as false rather than thrown.
     */
    private boolean increaseDocumentCounter(){
        try {
            LicencesInfoDAO _licencesInfoDAO = new LicencesInfoDAOmongoImpl(MongoUtil.getAppMongoDatabase());

            return LicencesInfoDAOUtil.increaseNbDoc(_licencesInfoDAO);
        } catch (UnknownHostException e) {
            logger.error("Can not increase document counter", e);
            return false;
        }
    }

    private void applyPriv(DocumentBean bean, boolean needCheckDuplicate, boolean forceIndexInterpretation) {
        // Computed once from the incoming state, before the state is overwritten with
        // WORKFLOW_DONE further down.
        boolean reinterpretation = bean.getState() == DocumentState.REINTERPRETATION;

        if (!reinterpretation) {
            // increase document counter
            increaseDocumentCounter();
        }

        logger.info("Start invoice workflow");


        // The rdocument is taken from the bean as received, before any refresh below, and gets the
        // detection DAO attached so the finders can use it.
        RDocument rdocument = bean.getRdocument();
        rdocument.setDocumentDetectionDao(documentDetectionDao);

        if (reinterpretation) {
            // Refresh buyer and third part before reinterpretation, they may have changed.
            bean = documentBeanService.refreshBuyerAndThirdPart(bean);
        }

        Template template = getTemplate(bean);


        // The index search only runs with a non-null template: the forced branch checks for it,
        // and needIndexReinterpretation returns false on null. Because && short-circuits, a forced
        // run skips needIndexReinterpretation, so the stored template hash is not updated in that
        // case.
        if (( forceIndexInterpretation && template != null) || needIndexReinterpretation(bean,template)) {
            logger.info("Find indexes related to invoice");
            lookingForIndex(bean, rdocument, template);

            checkDuplicate(bean,template);
        }
        else if (needCheckDuplicate) {
            checkDuplicate(bean,template);
        }

        // Saved is reset to false, so on the next run needIndexReinterpretation compares template
        // hashes instead of returning true outright.
        bean.setState(DocumentState.WORKFLOW_DONE);
        bean.setLocked(false);
        bean.setSaved(false);
        if (!reinterpretation) {
            bean.setCreation(new Date());
        }

        // Saving happens before the automatic send, so the bean is stored with WORKFLOW_DONE and
        // with any hash updated in needIndexReinterpretation.
        docBeanDao.save(bean);


        // When the document qualifies for automatic sending as the system user, the found indexes
        // are logged as JSON before the send is made.
        if (documentService.canSendAutomatically(bean,template,OBUser.getSystemUser(),false)) {
            logService.sendAddLog(new Log(Json.toJson(bean.getFlatDocumentIndexes()).toString(), Log.ACTION.INTERPRET, Log.TOPIC.DOCUMENTS, bean.getId(), "CAPTURE_SYSTEM"));
            documentService.sendAutomatically(bean, template, OBUser.getSystemUser(), true);
        }

        if (!reinterpretation) {
            logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.end.interpret"), Log.ACTION.INTERPRET, Log.TOPIC.DOCUMENTS, bean.getId(), "CAPTURE_SYSTEM"));
        }
    }

    /***
     * Tells whether indexes must be computed again: always for a saved bean,
     * otherwise only when the template hash has changed (the new hash is then stored).
     */
    private boolean needIndexReinterpretation(DocumentBean bean, Template template)  {
        if (bean == null || template == null) {
            return false;
        }
        // Example: a stored hash of 42 and a template hash of 42 give false; a template hash of 57
        // stores 57 on the bean and gives true, and the new hash persists once the bean is saved.
        if (!bean.isSaved()) {
            int newTemplateHash = template.calculHash();
            if (newTemplateHash == bean.getHashTemplate()) {
                return false;
            }
            else {
                 bean.setHashTemplate(newTemplateHash);
            }
        }
        return true;
    }

    /**
     * Looks for indexes, article lines and scripted indexes and stores them on the bean.
     */
    private void lookingForIndex(DocumentBean bean, RDocument rdocument, Template template) {
        long startIndexFinder = System.currentTimeMillis() ;

        // Transcoding values are loaded onto the template before any finder runs, so the finders
        // see the values for this bean's third part, buyer or application context.
        template.setRulePrivateInformations(bean);
        loadTranscodValues(bean,template);

        /* Get Indexinfos*/
        List<IndexInfo> indexInfos = indexFinder.getIndexesWithoutRules(rdocument, template, bean);
        // The list returned by getIndexesWithoutRules is appended to in place, so it must be
        // mutable.
        indexInfos.addAll(indexFinder.getOtherIndexeFromRestriction(rdocument,template,bean));

        long startArticleLine  = System.currentTimeMillis() ;
        logger.debug("Time to find indexes: "+(startArticleLine-startIndexFinder)+" ms");

        /* Get Article line */
        List<ArticleLineInfo> articlesLines = indexFinder.getArticleLines(rdocument, template, bean.getBuyer(), bean.getThirdPart());

        logger.debug("Time to find article lines : "+(System.currentTimeMillis()-startArticleLine)+" ms");

        FlatDocumentIndexes flatDocumentIndexes = buildFlatDocumentDetection(indexInfos,articlesLines, template);

        // Default values are added before the scripted indexes are computed, so scripts can read
        // them.
        indexFinder.addDefaultValues(flatDocumentIndexes,template,bean.getBuyer(),bean.getThirdPart());

        long startScriptedIndexes = System.currentTimeMillis();
        // The finder returns the indexes to keep, so the result replaces the local reference.
        // Formatting, trimming and text propositions are then applied to it in that order.
        flatDocumentIndexes = scriptedIndexesFinder.calculateScriptedIndexes(flatDocumentIndexes, template, bean);

        flatDocumentIndexes.formatIndexes();

        flatDocumentIndexes.trimValues();

        flatDocumentIndexes.fillTextPropositionByCapture();
        logger.debug("Time to find scripted indexes: " + (System.currentTimeMillis() - startScriptedIndexes)+" ms");

        bean.setFlatDocumentIndexes(flatDocumentIndexes);
    }

    /**
     * Chooses the transcoding context by precedence: third part id, then buyer id, then the
     * application. Example: no third part and buyer id B7 give source B7 with BUYER; neither gives
     * APPLICATION_SOURCE with APPLICATION.
     */
    private void loadTranscodValues(DocumentBean bean,Template template){
        String sourceID = bean.getThirdPart() != null ? bean.getThirdPart().getId() : null;
        ATranscodValue.CONTEXT_SOURCE contextSource = ATranscodValue.CONTEXT_SOURCE.THIRDPART;
        // Also reached when a third part exists but its id is null.
        if (sourceID == null && bean.getBuyer() != null) {
            sourceID = bean.getBuyer().getId();
            contextSource = ATranscodValue.CONTEXT_SOURCE.BUYER;
        }
        if (sourceID == null) {
            sourceID = "APPLICATION_SOURCE";
            contextSource = ATranscodValue.CONTEXT_SOURCE.APPLICATION;
        }

        transcodValueService.fillTranscodOnTemplate(template, sourceID, contextSource);
    }
    /**
     * Merges the found indexes and article lines into one flat structure, then lets the index
     * service add the template fields that were not found or are manual.
     */
    private FlatDocumentIndexes buildFlatDocumentDetection(List<IndexInfo> indexInfos, List<ArticleLineInfo> articleLineInfos, Template template) {
        FlatDocumentIndexes flatDocumentIndexes = new FlatDocumentIndexes();
        flatDocumentIndexes.addAllInfos(indexInfos);
        if (articleLineInfos != null) {
            flatDocumentIndexes.addAllInfos(articleLineInfos);
        }
        flatDocumentIndexService.addMissingAndManualFields(template, flatDocumentIndexes, null);
        return flatDocumentIndexes;
    }

    /***
     * Finds the template of the bean: the buyer's template (or the third part's one
     * when the buyer's template is not buyer specific), else the default generic
     * template of the document type.
     */
    private Template getTemplate(DocumentBean bean) {
        Buyer buyer = bean.getBuyer();
        ThirdPart thirdPart = bean.getThirdPart();
        if (buyer != null) {


                Template template = associatedTemplateService.loadIndexesByBuyer(buyer, bean.getTemplateID());
                if (template != null) {
                    if (template.getCustomType() != null && template.getCustomType().equals(CustomType.BUYER)) {
                        return template;
                    }
                    // if third part selected => find template related to it
                    else if (thirdPart != null) {
                        Template thirdPartTemplate = associatedTemplateService.loadIndexesByThirdPart(thirdPart, bean.getTemplateID());
                        if (thirdPartTemplate != null) {
                            return thirdPartTemplate;
                        }
                    }
                    // Reached when the buyer template is not buyer specific and there is either no
                    // third part or no third part template; the buyer template is then used.
                    return template;
               }
        }

        // Used when there is no buyer or no template is associated with the buyer; this fallback
        // depends only on the document type.
        return templateloader.loadDefaultIndexesGenericTemplateByType(bean.getDocumentType());
    }


    private void checkDuplicate(DocumentBean bean, Template template) {

        long startCheck = System.currentTimeMillis();

        // Failures are logged and swallowed so the workflow still saves the bean; the finally
        // block logs the duration on both the normal path and the early-return path.
        try {
            this.documentBeanService.checkDuplicate(bean, template);
        } catch (Exception e) {
            logger.error("Can not process check duplication",e);
            return;
        }
        finally {
            long endCheck = System.currentTimeMillis();
            logger.debug("Time duration checkDuplicate: " + (endCheck - startCheck) + " ms");
        }
    }
}
