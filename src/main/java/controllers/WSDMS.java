/*
 * Serves the DMS endpoints: checking the connection, reading and storing the DMS configuration and
 * its type binds, browsing, creating and renaming folders, sending documents manually, listing DMS
 * users and managing document comments. Most actions hand their work to IDMSService. Several of
 * them first load the stored DMSConfig through DMSConfigDAO and pass it to initDMSConfig before
 * querying the DMS, and that order has to be kept. Saving the configuration publishes a
 * notification through SharedVariables. getDocuments counts the documents in a buyer's DMS input
 * folders and, when it finds any, hands that buyer to the absorption actor.
 */
package controllers;

import akka.actor.ActorRef;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.actors.messages.BuyerAbsorptionMessage;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartTypeService;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;
import com.drarotro.easycapture.core.services.document.DocumentTypeService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.TemplateLoader;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.CheckAction;
import controllers.authentication.OBAttrs;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import play.Logger;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

@Singleton
public class WSDMS extends Controller {
    private final static Logger.ALogger logger = Logger.of(WSDMS.class);

    private final DMSConfigDAO dmsConfigDAO;
    private final BuyerService buyerService;

    private final UserDAO userDAO;
    private final IDMSService dmsService;

    private final TemplateLoader templateLoader;
    /**
     * Receives the BuyerAbsorptionMessage sent by getDocuments; it is injected under the name
     * DMSAbsorption so that this specific actor is bound.
     */
    private final ActorRef dmsAbsorption;
    private final DocumentTypeService documentTypeService;
    private final ThirdPartTypeService thirdPartTypeService;
    private final DocumentBeanService documentBeanService;

    @Inject
    public WSDMS(final DMSConfigDAO dmsConfigDAO, final UserDAO userDAO, final TemplateLoader pTemplateLoader, final IDMSService dmsService, final BuyerService buyerService, final DocumentTypeService documentTypeService, final ThirdPartTypeService pThirdPartTypeService, final DocumentBeanService pDocumentBeanService,
                 @Named("DMSAbsorption") final ActorRef pDMSAbsorptionActor) {
        this.dmsConfigDAO = dmsConfigDAO;
        this.userDAO = userDAO;
        this.dmsService = dmsService;
        this.templateLoader = pTemplateLoader;
        this.buyerService = buyerService;
        this.dmsAbsorption = pDMSAbsorptionActor;
        this.documentTypeService = documentTypeService;
        this.thirdPartTypeService = pThirdPartTypeService;
        this.documentBeanService = pDocumentBeanService;
    }

    @With(CheckAction.class)
    public Result checkConnexion() {
        // The answer is only a status with a fixed text: 200 when the service reports a working
        // connection, 500 otherwise.
        if (this.dmsService.checkConnexion()) {
            return ok("Connexion OK");
        }

        return internalServerError("Connexion Failed");
    }

    @With(CheckAction.class)
    public Result getDMSTypes() {
        // The stored configuration has to be handed to the service before getDMSTypes is called,
        // and without a stored configuration the endpoint stops with 500.
        final DMSConfig dmsConf = this.dmsConfigDAO.getDMSConfig();
        if (dmsConf != null) {
            this.dmsService.initDMSConfig(dmsConf);
            final List<DMSType> dmsTypes = this.dmsService.getDMSTypes();
            return ok(Json.toJson(dmsTypes));
        } else {
            return internalServerError("DMS not configure yet");
        }
    }

    @With(CheckAction.class)
    public Result getDMSConfig() {
        // This reads the configuration through the service rather than the DAO and returns it as
        // stored, without calling initDMSConfig.
        final DMSConfig dmsConf = this.dmsService.getDBDMSConfig();
        if (dmsConf != null) {
            return ok(Json.toJson(dmsConf));
        } else {
            return internalServerError("DMS not configure yet");
        }
    }

    @With(CheckAction.class)
    public Result getDMSMetadatas(final String idType) {
        // A null id also gets 400, and the message then reads "Invalid parameter id: null" because
        // of string concatenation.
        if (idType == null || idType.isEmpty()) {
            return badRequest("Invalid parameter id: " + idType);
        }

        final DMSConfig dmsConf = this.dmsConfigDAO.getDMSConfig();
        if (dmsConf != null) {
            this.dmsService.initDMSConfig(dmsConf);
            // A null type is answered with 500 rather than 404, while a missing configuration is
            // reported as a connection failure.
            final DMSType dmsType = this.dmsService.getDMSType(idType);
            if (dmsType != null) {
                return ok(Json.toJson(dmsType));
            } else {
                return internalServerError("Can't find metadatas for id: " + idType);
            }
        } else {
            return internalServerError("Can't connect with DMS");
        }
    }

    @With(CheckAction.class)
    public Result saveType(final Http.Request request) {
        JsonNode json = request.body().asJson();
        if ((json == null) || (json.toString().isEmpty())) {
            return badRequest("Expecting Json data");
        }
        final DMSTypeBind dmsTypeBind = Json.fromJson(json, DMSTypeBind.class);
        if (dmsTypeBind == null) {
            return badRequest("Expecting Json data");
        }
        // Whether the type is new is decided from the incoming bind before createType runs,
        // because the bind that createType returns is a different object. For example, an empty
        // idType means a type is being created, so the template metadata is pushed below.
        boolean isNewType = (dmsTypeBind.getIdType() == null) || dmsTypeBind.getIdType().isEmpty();
        final DMSConfig dmsConf = this.dmsConfigDAO.getDMSConfig();
        if (dmsConf == null) {
            return internalServerError("DMS not configure yet");
        }
        this.dmsService.initDMSConfig(dmsConf);
        final DMSTypeBind newDMSTypeBind = this.dmsService.createType(dmsTypeBind);
        if (newDMSTypeBind != null) {
            if (isNewType) { // Only push the template metadata for newly created types
                try {
                    // Extractors come from the default generic template of the bound document
                    // type; the third-party type is looked up only when that document type exists,
                    // and null is passed otherwise.
                    final List<DocIndexExtractor> docIndexExtractors = this.templateLoader.loadDefaultIndexesGenericTemplateByType(newDMSTypeBind.getDocType()).getExtractorsMultiplyByGroupIteration();
                    final DocumentType documentType = this.documentTypeService.getByID(newDMSTypeBind.getDocType());
                    final ThirdPartType thirdPartType = documentType != null ? this.thirdPartTypeService.getByID(documentType.getThirdPartTypeID()) : null;
                    this.dmsService.pushMetadata(docIndexExtractors, newDMSTypeBind, thirdPartType);
                } catch (Exception e) {
                    logger.error("Can not push template on DMS", e);
                    // The exception message is returned when there is one, otherwise the generic
                    // text; either way the action stops with 500 before the configuration is
                    // saved.
                    String error = "Can not push template on DMS";
                    if (e.getMessage() != null) {
                        error = e.getMessage();
                    }
                    return internalServerError(error);
                }
            }

            // The new bind is recorded in the configuration loaded at the start of this call, and
            // that configuration is saved with true, after the metadata push has succeeded.
            dmsConf.addDmsType(newDMSTypeBind);
            this.dmsService.saveDMSConfig(dmsConf, true);
            return ok(Json.toJson(newDMSTypeBind));
        } else {
            return internalServerError("Can't create type :" + dmsTypeBind.getNameType() + " in DMS");
        }
    }

    @With(CheckAction.class)
    public Result saveDMSConfig(final Http.Request request) {
        JsonNode json = request.body().asJson();
        if ((json == null) || (json.toString().isEmpty())) {
            return badRequest("Expecting Json data");
        }

        final DMSConfig dmsConfig = Json.fromJson(json, DMSConfig.class);
        // The previous autoScan value has to be read before the new configuration is saved, so
        // that the change can be detected. Without a stored configuration it defaults to true, so
        // a first save with autoScan true counts as unchanged.
        final DMSConfig oldDmsConf = this.dmsConfigDAO.getDMSConfig();
        boolean autoScan = true;
        if (oldDmsConf != null) {
            autoScan = oldDmsConf.getAutoScan();
        }
        if (dmsConfig != null) {
            this.dmsService.saveDMSConfig(dmsConfig, true);
            this.sendDMSConfigNotification(autoScan, dmsConfig.getAutoScan());
            return ok("OK");
        }
        return badRequest("Invalid json body");
    }

    @With(BasicAuthenticationAction.class)
    public Result sendManually(final Http.Request request) throws IOException {
        OBUser user = request.attrs().get(OBAttrs.USER);

        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // All three fields are checked for presence before any value is read. Because the checks
        // come first, get(...).asText() below never runs on a missing node.
        if (WSAccounts.isEmpty(json.get("idDMSType"))) {
            return badRequest("Missing parameter [idDMSType]");
        }
        if (WSAccounts.isEmpty(json.get("idDocument"))) {
            return badRequest("Missing parameter [idDocument]");
        }
        if (WSAccounts.isEmpty(json.get("values"))) {
            return badRequest("Missing parameter [values]");
        }
        final String idDMSType = json.get("idDMSType").asText();
        final String idDocument = json.get("idDocument").asText();
        final DMSMetadataValue[] pValues = Json.fromJson(json.get("values"), DMSMetadataValue[].class);

        // Arrays.asList gives a fixed-size list backed by the parsed array; it is passed on
        // together with the authenticated user.
        List<DMSMetadataValue> pairValues = Arrays.asList(pValues);
        this.dmsService.sendManually(idDMSType, idDocument, pairValues, user);
        return ok("OK");
    }

    /**
     * Picks one of three messages. If autoScan changed from false to true, DMS_CONFIG_AUTO_SCAN is
     * sent. If it changed from true to false, DMS_CONFIG_MANUAL_SCAN is sent. If the value did not
     * change, DMS_CONFIG_UPDATED is sent, whatever its value.
     */
    private void sendDMSConfigNotification(final boolean oldAutoScan, final boolean newAutoScan) {
        if (oldAutoScan != newAutoScan) {
            if (newAutoScan) {
                SharedVariables.getInstance().notifyObserversByUs("DMS_CONFIG_AUTO_SCAN");
            } else {
                SharedVariables.getInstance().notifyObserversByUs("DMS_CONFIG_MANUAL_SCAN");
            }
        } else {
            SharedVariables.getInstance().notifyObserversByUs("DMS_CONFIG_UPDATED");
        }
    }

    @With(CheckAction.class)
    public Result getDMSUsers() {
        final DMSConfig dmsConf = this.dmsConfigDAO.getDMSConfig();
        if (dmsConf == null) {
            return internalServerError("DMS not configure yet");
        }

        ArrayList<DMSUser> returnedUsers = new ArrayList<>();
        ArrayList<DMSUser> knownUsers = new ArrayList<>();

        this.dmsService.initDMSConfig(dmsConf);
        final Iterable<DMSUser> dmsUsers = this.dmsService.getDMSUsers();
        final Iterable<OBUser> users = this.userDAO.getUsers();
        // Only local users that are DMSUser instances take part in the comparison below; any other
        // OBUser is ignored.
        for (OBUser user : users) {
            if (user instanceof DMSUser) {
                knownUsers.add((DMSUser) user);
            }
        }
        // DMS users are matched to local ones by exact full name, and only unmatched ones are
        // returned. For example, if the DMS lists A and B and local DMSUser A exists, the answer
        // is [B].
        for (DMSUser dmsUser : dmsUsers) {
            if (!knownUsers.parallelStream().anyMatch(u -> u.getFullName().equals(dmsUser.getFullName()))) {
                returnedUsers.add(dmsUser);
            }
        }
        // An empty result, including the case where every DMS user already has a local
        // counterpart, is answered with 500 rather than an empty list.
        if (!returnedUsers.isEmpty()) {
            return ok(Json.toJson(returnedUsers));
        } else {
            return internalServerError("No users found");
        }
    }

    /**
     * Get the content of a folder
     *
     * @param pIDDMSItem id of the folder to explore - "_" if DMS root
     * @return Result containing the folder content
     */
    @With({BasicAuthenticationAction.class})
    public Result getDMSItems(final String pIDDMSItem) {
        if (null != pIDDMSItem && !pIDDMSItem.isEmpty()) {
            DMSFolder dmsFolder = null;
            // "_" stands for the DMS root and is turned into a null folder; any other id is
            // wrapped in a new DMSFolder holding only that id.
            if (!"_".equals(pIDDMSItem)) {
                dmsFolder = new DMSFolder(pIDDMSItem);
            }
            return ok(Json.toJson(this.dmsService.getContentOfDMSFolder(dmsFolder)));
        } else {
            return internalServerError("IDMSItem can not be empty");
        }
    }

    /**
     * Create a folder in the DMS, or rename it if it already has a DMS id
     *
     * @param request request whose JSON body holds the DMSFolder and its DMSParentFolder
     * @return the result containing the created DMSFolder
     */
    @With({BasicAuthenticationAction.class})
    public Result createDMSFolder(Http.Request request) {
        DMSFolder pDMSParentFolder = null;
        OBUser user = request.attrs().get(OBAttrs.USER);
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }

        if (json.get("DMSFolder") == null || json.get("DMSFolder").toString().isEmpty()) {
            return badRequest("Missing parameter [DMSFolder]");
        }
        if (json.get("DMSParentFolder") != null && !json.get("DMSParentFolder").toString().isEmpty()) {
            pDMSParentFolder = Json.fromJson(json.get("DMSParentFolder"), DMSFolder.class);
        }

        final DMSFolder pDMSFolder = Json.fromJson(json.get("DMSFolder"), DMSFolder.class);
        if (pDMSFolder == null) {
            return badRequest("Bad parameter [DMSFolder]");
        }
        DMSItem newFolder;
        // A folder that already has a DMS id is renamed, and any parent folder that was sent is
        // ignored. Without an id a folder is created, and then a parent is required.
        if (pDMSFolder.getIDDMS() != null && !pDMSFolder.getIDDMS().isEmpty()) {
            newFolder = this.dmsService.renameDMSItem(pDMSFolder, pDMSFolder.getName(), user);
        } else {
            if (pDMSParentFolder == null) {
                return badRequest("Bad parameter [DMSParentFolder]");
            }
            newFolder = this.dmsService.createFolder(pDMSParentFolder, pDMSFolder.getName(), user);
        }

        if (null != newFolder) {
            return ok(Json.toJson(newFolder));
        } else {
            return internalServerError("Fail to create new DMSFolder");
        }

    }

    /**
     * Get all document into the given buyer sent to absorption
     *
     * @param idBuyer id of the buyer whose DMS input folders are read
     * @return total files sent to buyer
     */
    @With(BasicAuthenticationAction.class)
    public Result getDocuments(String idBuyer) {
        // Only an empty string is rejected here; a null id goes on to getBuyerByID, and an unknown
        // buyer also gets 400.
        if (idBuyer != null && idBuyer.isEmpty()) {
            return badRequest();
        }

        final Buyer buyer = this.buyerService.getBuyerByID(idBuyer);
        if (buyer == null) {
            return badRequest();
        }

        int nbDocument = 0;

        logger.info("WSDMS Get document from buyer : " + buyer.getName() + "(" + buyer.getId() + ")");
        // Each of the buyer's DMS input folders is listed, and a null folder is passed on as it
        // is, the same value getDMSItems uses for the root.
        for (DMSFolderInputWay dmsFolderInputWay : buyer.getDMSFolderInput()) {
            if (dmsFolderInputWay.getDmsFolder() != null) {
                logger.info("WSDMS Get document from buyer : " + buyer.getName() + "(" + buyer.getId() + ") - DMS Folder : " + dmsFolderInputWay.getDmsFolder().getName() + "(" + dmsFolderInputWay.getDmsFolder().getIDDMS() + ")");
            }
            List<DMSItem> dmsItems = this.dmsService.getContentOfDMSFolder(dmsFolderInputWay.getDmsFolder());
            // Only DMSDocument items are counted, so subfolders in an input folder add nothing;
            // nbDocument is a running total over all folders, and the log line shows that total.
            List<DMSDocument> dmsDocuments = ListOperationUtils.filterAndCastList(dmsItems.stream(), DMSDocument.class).collect(Collectors.toList());
            nbDocument += dmsDocuments.size();
            logger.info("WSDMS Get document from buyer : " + buyer.getName() + "(" + buyer.getId() + ") - total document found : " + nbDocument);
        }
        // The actor is told only when at least one document was found. tell with a null sender
        // sends it without waiting and without a reply address, and the message is marked as
        // prior.
        if (nbDocument > 0) {
            BuyerAbsorptionMessage buyerMsg = new BuyerAbsorptionMessage(buyer);
            buyerMsg.setPriorMessage(true);
            this.dmsAbsorption.tell(buyerMsg, null);
        }
        return ok(Integer.toString(nbDocument));
    }

    /**
     * Create all OB document type from the existing DMS
     *
     * @param request request whose JSON body holds the DMSTypes
     * @return an empty OK result
     */
    @With({BasicAuthenticationAction.class})
    public Result createOBTypeFromDMSTypes(Http.Request request) {
        JsonNode json = request.body().asJson();
        OBUser user = request.attrs().get(OBAttrs.USER);

        if (json == null) {
            return badRequest("Expecting Json data");
        }

        if (json.get("DMSTypes") == null || json.get("DMSTypes").toString().isEmpty()) {
            return badRequest("Missing parameter [DMSTypes]");
        }
        DMSType[] pDMSTypes = Json.fromJson(json.get("DMSTypes"), DMSType[].class);
        if (pDMSTypes == null) {
            return badRequest("Unparsable parameter [DMSTypes]");
        }
        if (this.dmsService.getDBDMSConfig() == null) {
            return internalServerError("DMS not configure yet");
        }
        for (final DMSType pDMSType : pDMSTypes) {
            // Each DMS type becomes a local document type with a null id and the DMS type's name;
            // it is saved before extractors are added, then saved again after the bind is stored.
            final DocumentType documentType = new DocumentType(null, pDMSType.getNameType(), null, null, new ArrayList<>());
            try {
                this.documentTypeService.save(documentType, user);
                final DMSTypeBind dmsTypeBind = this.templateLoader.addExtractorsFromDMSType(pDMSType, documentType);

                // The config is re-read and saved for each type so every bind is added in turn.
                final DMSConfig dmsConfig = this.dmsService.getDBDMSConfig();
                dmsConfig.addDmsType(dmsTypeBind);
                this.dmsService.saveDMSConfig(dmsConfig, false);
                this.documentTypeService.save(documentType, user);

            } catch (final UnknownHostException e) {
                // Only UnknownHostException is caught. The loop stops at the first such failure,
                // and the types processed before it stay saved.
                logger.error("Fail to create new Document type from DMS", e);
                return internalServerError("Fail to create new Document type from DMS: " + pDMSType.getNameType());
            }
        }

        return ok();
    }

    @With({BasicAuthenticationAction.class})
    public Result getDMSWorkflow() {
        return ok(Json.toJson(this.dmsService.getWorkflows()));
    }

    @With({BasicAuthenticationAction.class})
    public Result getComments(final String idDocument) {
        // A missing document is answered with 500, while a null id gets 400.
        if (idDocument == null) {
            return badRequest("Invalid argument docID");
        }

        final DocumentBean doc = this.documentBeanService.getDocById(idDocument);
        if (doc == null) {
            return internalServerError();
        }

        List<DMSComment> dmsComments = new ArrayList<>();
        // DMS comments are fetched only when the document's outputs carry a DMS id; the comments
        // still waiting to be sent are then appended. addAll needs the list returned by the
        // service to be modifiable.
        final String idDMS = doc.getDocumentOutputs().getIDDMS();
        if ((idDMS != null) && !idDMS.isEmpty()) {
            dmsComments = this.dmsService.getDMSCommentsFromDocument(idDMS);
        }
        final List<DMSComment> docComments = doc.getDocumentOutputs().getWaitingCommentToBeSent();
        if (docComments != null) {
            dmsComments.addAll(docComments);
        }
        return ok(Json.toJson(dmsComments));
    }


    @With({BasicAuthenticationAction.class})
    public Result saveComment(Http.Request request) {
        JsonNode json = request.body().asJson();
        OBUser user = request.attrs().get(OBAttrs.USER);

        // Only a DMSUser may write comments; any other authenticated user gets 403 before the body
        // is looked at.
        if (!(user instanceof DMSUser)) {
            return forbidden("You're not authorized to edit comment on DMS");
        }
        if (json == null) {
            return badRequest("Expecting Json data");
        }

        if (WSAccounts.isEmpty(json.get("idDocument"))) {
            return badRequest("Missing parameter [idDocument]");
        }
        if (json.get("dmsComment") == null || json.get("dmsComment").toString().isEmpty()) {
            return badRequest("Missing parameter [dmsComment]");
        }
        final String idDocument = json.get("idDocument").asText();
        final DMSComment pDMSComment = Json.fromJson(json.get("dmsComment"), DMSComment.class);

        if (pDMSComment == null) {
            return badRequest("cannot add null comment");
        }

        // An id of zero or less marks a new comment to add; a positive id marks an existing
        // comment to edit.
        if (pDMSComment.getId() <= 0) {
            final int result = this.dmsService.addNewComment(idDocument, pDMSComment, (DMSUser) user);
            // The service result is compared with HTTP status codes: OK and CREATED both map to
            // 200, FORBIDDEN and UNAUTHORIZED both map to 403, and any other value maps to 500.
            if ((result == OK) || (result == CREATED)) {
                return ok();
            } else if (result == FORBIDDEN) {
                return forbidden();
            } else if (result == UNAUTHORIZED) {
                return forbidden();
            }
            return internalServerError();
        } else {
            if (this.dmsService.editComment(pDMSComment, (DMSUser) user)) {
                return ok();
            }
            return internalServerError();
        }
    }

    @With({BasicAuthenticationAction.class})
    public Result deleteComment(Http.Request request) {
        JsonNode json = request.body().asJson();
        OBUser user = request.attrs().get(OBAttrs.USER);

        if (!(user instanceof DMSUser)) {
            return forbidden("You're not authorized to delete comment on DMS");
        }
        if (json == null) {
            return badRequest("Expecting Json data");
        }

        if (json.get("ids") == null || json.get("ids").toString().isEmpty()) {
            return badRequest("Missing parameter [ids]");
        }
        String[] ids = Json.fromJson(json.get("ids"), String[].class);

        if (ids == null) {
            return badRequest("cannot delete null comment");
        }

        // Lists.newArrayList copies the ids into a modifiable ArrayList. One boolean covers the
        // whole batch, so a false result gives 500 without saying which ids failed.
        boolean result = this.dmsService.deleteDMSComments(Lists.newArrayList(ids), (DMSUser) user);
        if (result) {
            return ok();
        }
        return internalServerError();
    }
}
