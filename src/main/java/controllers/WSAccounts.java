/*
 * Exposes the accounting web endpoints, each guarded by BasicAuthenticationAction, for accounts,
 * account import and export templates, financial periods and ledgers, account entry bundles, the
 * global accounting configuration, bundle export and account entry generation. Most handlers take
 * a JSON body, reject missing fields with isEmpty before reading them, turn the needed parts into
 * model objects with Play's Json, hand them to an injected DAO or service and map the outcome to
 * an HTTP result. Handlers that need the caller read it from the OBAttrs.USER request attribute
 * and pass it on for access checks, logs and exports. The controller keeps no mutable state of its
 * own: everything per request lives in local variables. Bundle export runs in a fixed order:
 * export the bundle, then send the after-export outputs of its documents, then build the response
 * from the configured export type.
 */
package controllers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateScript;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateTxtCSV;
import com.drarotro.easycapture.core.accounting.template.export.ExportVariableModel;
import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOM;
import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOMC;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportBDDSQL;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportSageOM;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportSageOMC;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportXML;
import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV;
import com.drarotro.easycapture.core.business.document.builder.SimpleDocIndexExtractor;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.bean.AdditionalInformation;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.AEBuilderParams;
import com.drarotro.easycapture.core.services.accounting.AccountEntryBuilderService;
import com.drarotro.easycapture.core.services.accounting.AccountEntryService;
import com.drarotro.easycapture.core.services.accounting.AccountService;
import com.drarotro.easycapture.core.services.accounting.AccountingConfigurationService;
import com.drarotro.easycapture.core.services.accounting.Aimport.AccountingImportService;
import com.drarotro.easycapture.core.services.accounting.bundle.BundleService;
import com.drarotro.easycapture.core.services.accounting.export.AccountingExportService;
import com.drarotro.easycapture.core.services.accounting.export.ExportedBundle;
import com.drarotro.easycapture.core.services.accounting.export.ExportedBundleFile;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.document.DocumentTypeService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.core.workflow.output.controllers.OutputController;
import com.drarotro.easycapture.observices.DocumentOutputService;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.OBAttrs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.inject.Singleton;

import models.request.OBObjectID;

import play.Logger;
import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * A single instance serves every request, so every field below is a final injected collaborator
 * and nothing request-specific is stored on the object.
 */
@Singleton
public class WSAccounts extends Controller {

    /**
     * Used only in editAccounts, to record why an accounts payload could not be parsed.
     */
    private static final Logger.ALogger logger = Logger.of(WSAccounts.class);

    private final AccountDAO accountDao;
    private final AccountTemplateImportDAO templateImportDAO;
    private final AccountEntryDAO accountEntryDAO;
    private final DocumentBeanDao documentBeanDao;
    /**
     * Read during bundle export to find the standard outputs registered for the after-export
     * usage.
     */
    private final AppInformationDAO appInformationDAO;
    private final AccountingTemplateExportDAO accountingTemplateExportDAO;
    private final AccountEntryBundleDAO accountEntryBundleDAO;
    private final DocumentTypeService documentTypeService;
    private final ThirdPartService thirdPartService;
    private final TemplateLoader templateLoader;
    private final BuyerService buyerService;
    private final LogService logService;
    private final AccountService accountService;
    private final AccountingConfigurationService accountingConfigurationService;
    private final AccountEntryService accountEntryService;
    private final AccountingExportService accountingExportService;
    private final MessagesI18n messagesI18n;
    private final BundleService bundleService;
    private final AccountingImportService accountingImportService;
    private final AccountEntryBuilderService accountEntryBuilderService;
    /**
     * Prepares a document's outputs before outputController sends them, after a bundle export
     * succeeds.
     */
    private final DocumentOutputService documentOutputService;
    /**
     * Sends the outputs that documentOutputService has just set up on a document bean.
     */
    private final OutputController outputController;

    /**
     * Guice fills every collaborator. Parameters are in a different order from the fields and some
     * carry a p prefix, so match them by type and name, not by position.
     */
    @Inject
    public WSAccounts(AccountDAO accountDao, AccountTemplateImportDAO templateImportDAO,
                      AccountEntryDAO accountEntryDAO, TemplateLoader templateLoader, AppInformationDAO appInformationDAO,
                      DocumentBeanDao documentBeanDao, LogService logService, AccountingExportService accountingExportService,
                      AccountEntryService accountEntryService, AccountService accountService,
                      AccountingTemplateExportDAO accountingTemplateExportDAO, AccountEntryBundleDAO accountEntryBundleDAO,
                      BuyerService buyerService, ThirdPartService thirdPartService,
                      AccountingConfigurationService accountingConfigurationService, MessagesI18n pMessagesI18n, BundleService pBundleService,
                      DocumentTypeService documentTypeService, AccountingImportService pAccountingImportService,
                      AccountEntryBuilderService pAccountEntryBuilderService, DocumentOutputService documentOutputService, OutputController outputController) {

        this.accountDao = accountDao;
        this.logService = logService;
        this.templateLoader = templateLoader;
        this.buyerService = buyerService;
        this.accountingConfigurationService = accountingConfigurationService;
        this.accountService = accountService;
        this.documentBeanDao = documentBeanDao;
        this.appInformationDAO = appInformationDAO;
        this.templateImportDAO = templateImportDAO;
        this.accountingExportService = accountingExportService;
        this.accountingTemplateExportDAO = accountingTemplateExportDAO;
        this.accountEntryDAO = accountEntryDAO;
        this.accountEntryService = accountEntryService;
        this.accountEntryBundleDAO = accountEntryBundleDAO;
        this.thirdPartService = thirdPartService;
        this.messagesI18n = pMessagesI18n;
        this.bundleService = pBundleService;
        this.accountingImportService = pAccountingImportService;
        this.documentTypeService = documentTypeService;
        this.accountEntryBuilderService = pAccountEntryBuilderService;
        this.documentOutputService = documentOutputService;
        this.outputController = outputController;
    }


    /** A missing key, JSON null or an empty text (also for WSAnalyticalBreakdown and WSDMS). */
    static boolean isEmpty(JsonNode node) {
        // Only these three shapes count as empty. A number, a boolean (false included), an array
        // or an object is present even when it is empty or zero. So "ids": [] passes this check,
        // which is why deleteAccountEntries also tests the parsed list, and "createNewSupliers":
        // false passes too. A blank text such as " " is not empty.
        return node == null || node.isNull() || (node.isTextual() && node.textValue().isEmpty());
    }

    ////////////////ACCOUNTS

    /**
     * Get all the accounts of a buyer (by ID)
     * Return a JSON array of Accounts.
     * URL parameters : buyerID
     *
     * @return The corresponding accounts
     */
    @With(BasicAuthenticationAction.class)
    public Result getAccounts(Http.Request request, String pBuyerId, String pLimit, String pPage) {

        // The user attribute is read before parsing so the access check below can use it.
        OBUser user = request.attrs().get(OBAttrs.USER);

        // Zero is what the DAO receives for limit and page when the caller gives no value or the
        // placeholder "_".
        int limit = 0;
        int page = 0;

        // "_" is the URL placeholder for no value. Any other text must be an integer, or
        // Integer.parseInt throws NumberFormatException and the request fails outside this
        // method's result.
        if (pLimit != null && !pLimit.isEmpty() && !pLimit.equals("_")) {
            limit = Integer.parseInt(pLimit);
        }

        if (pPage != null && !pPage.isEmpty() && !pPage.equals("_")) {
            page = Integer.parseInt(pPage);
        }

        // The buyer access check runs before any data is read, so a caller without access gets 401
        // and no account list.
        if (user.canAccessBuyer(pBuyerId)) {

            // The second DAO argument is the fixed "_" placeholder, passed as it stands.
            return Action.ok(Json.toJson(this.accountDao.getAccountsByBuyerID(pBuyerId, "_", limit, page)));
        }

        return Action.unauthorized("OBUser can not access this buyer : " + pBuyerId);
    }

    /**
     * Delete all the accounts of a buyer (by ID)
     * <p>
     * URL parameters : buyerID
     *
     * @return Confirm that the deletion has been done
     */
    @With(BasicAuthenticationAction.class)
    public Result deleteAccounts(Http.Request request, String pBuyerId) {

        OBUser user = request.attrs().get(OBAttrs.USER);

        if (user.canAccessBuyer(pBuyerId)) {

            // Order matters: the buyer's accounts are removed first, then all of its third parts
            // are put back to STANDBY, then the deletion is logged with the buyer id as subject.
            this.accountDao.deleteAccountsByBuyerID(pBuyerId);

            this.thirdPartService.updateThirdPartStatusByBuyer(pBuyerId, AThirdPart.STATUS_CORPORATE.STANDBY);

            logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.delete.accounts"),
                    Log.ACTION.DELETE, Log.TOPIC.ACCOUNTS, pBuyerId, user.getLogin()));

            return Action.ok("");
        }

        return Action.unauthorized("OBUser can not access this buyer : " + pBuyerId);

    }

    @With(BasicAuthenticationAction.class)
    public Result deleteAccount(Http.Request request, String idAccount) {

        // A null or empty id is answered with 500 before the user is read or the service is
        // touched.
        if (idAccount == null || idAccount.isEmpty()) {
            return internalServerError("can't delete account: " + idAccount);
        }

        OBUser user = request.attrs().get(OBAttrs.USER);

        // An exception from either the delete or the log write becomes a 500. The log is written
        // only when the delete returned normally.
        try {
            accountService.deleteAccount(idAccount);
            logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.delete.account"),
                    Log.ACTION.DELETE, Log.TOPIC.ACCOUNTS, idAccount, user.getLogin()));
            return Action.ok("");
        } catch (Exception e) {
            return internalServerError("can't delete account: " + idAccount);
        }
    }

    @With(BasicAuthenticationAction.class)
    public Result deleteImportTemplate(Http.Request request, String id) {

        OBUser user = request.attrs().get(OBAttrs.USER);

        // The DAO delete and the log share one try block, so a failure in either produces the same
        // 500 message with the id.
        try {
            templateImportDAO.delete(id);
            logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.accounting.delete.import.template"),
                    Log.ACTION.DELETE, Log.TOPIC.TEMPLATES, id, user.getLogin()));
            return Action.ok("");
        } catch (Exception e) {
            return internalServerError("can't delete import template: " + id);
        }
    }

    @With(BasicAuthenticationAction.class)
    public Result deleteAccountEntries(Http.Request request) throws OBException {

        JsonNode parameterBody = request.body().asJson();

        // The body must hold a non-empty "ids" value. A missing body, a missing key, JSON null or
        // "" all give 400.
        if (parameterBody == null || isEmpty(parameterBody.get("ids"))) {
            return badRequest("Missing parameter [idsNode]");
        }

        // The ids array is read as plain strings. Json.fromJson does the conversion, so each
        // element must map to a String.
        String[] rawIdsNode = Json.fromJson(parameterBody.get("ids"), String[].class);

        // Arrays.asList gives a fixed-size view over the array, which is enough for the service
        // call below.
        List<String> idsNode = Arrays.asList(rawIdsNode);

        // This catches "ids": [], which isEmpty lets through because an empty array is not
        // textual.
        if (idsNode.isEmpty()) {
            return badRequest("Missing parameter [idsNode]");
        }

        OBUser user = request.attrs().get(OBAttrs.USER);

        // The service reports success as a boolean. Log.ACTION.DELETE tells it which action to
        // record. A false result becomes a 500 with a generic message.
        if (this.bundleService.deleteAccountEntries(idsNode, user, Log.ACTION.DELETE)) {
            return ok("");
        }

        return internalServerError("can't delete account entry: ");
    }

    @With(BasicAuthenticationAction.class)
    public Result refreshCollectiveAccount(String pBuyerID) {
        // Takes only the buyer id from the URL, with no request body and no user. The reply text
        // is fixed whatever the service does.
        accountService.refreshCollectiveAccount(pBuyerID);
        return Action.ok("Collective accounts refreshed");
    }

    @With(BasicAuthenticationAction.class)
    public Result getCollectivesAccounts(String pBuyerId) {

        // A null or empty buyer id gives 400 before the service is called.
        if (pBuyerId == null || pBuyerId.isEmpty()) {
            return badRequest("Missing BuyerID");
        }

        return Action.ok(Json.toJson(this.accountService.getCollectiveAccounts(pBuyerId)));
    }

    @With(BasicAuthenticationAction.class)
    public Result editAccounts(Http.Request request) {

        // Starts empty, but every path that reaches the final ok has replaced it with the parsed
        // list.
        List<Account> accounts = new ArrayList<>();

        JsonNode json = request.body().asJson();

        // Checks run in order: body, then accounts, then the two flags. The first missing one
        // decides the 400 message.
        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (isEmpty(json.get("accounts"))) {
            return badRequest("Missing parameter [accounts]");
        } else if (isEmpty(json.get("createNewSupliers"))) {
            return badRequest("Missing parameter [createNewSupliers]");
        } else if (isEmpty(json.get("changeAccountIfExist"))) {
            return badRequest("Missing parameter [changeAccountIfExist]");
        } else {

            try {
                // A fresh ObjectMapper with a TypeReference keeps the generic element type, so
                // each element becomes an Account and not a map. Any parse error is logged and
                // answered with 400.
                accounts = new ObjectMapper().readValue(json.get("accounts").toString(), new TypeReference<List<Account>>() {
                });
            } catch (Exception e) {
                logger.warn("Unable to unparse accounts", e);
                return badRequest("Unparsable parameter [accounts]");
            }

            // Jackson's asBoolean gives true for boolean true, for the text "true" and for
            // non-zero numbers. Anything else, such as "yes", reads as false.
            boolean createNewSupliers = json.get("createNewSupliers").asBoolean();
            boolean changeAccountIfExist = json.get("changeAccountIfExist").asBoolean();
            OBUser user = request.attrs().get(OBAttrs.USER);

            // The service returns null on success and an error message otherwise. That message
            // becomes the 500 body.
            String res = accountService.editAccounts(accounts, createNewSupliers, user, changeAccountIfExist);
            if (res != null) {
                return Action.internalServerError(res);
            }
        }
        // Replies with the account objects as they stand after the service call.
        return Action.ok(Json.toJson(accounts));
    }

    ///////////////// ACCOUNT IMPORT EXPORT

    @With(BasicAuthenticationAction.class)
    public Result editImportTemplates(Http.Request request) {

        JsonNode json = request.body().asJson();
        AccountsTemplateImport wsObject;
        String buyerID;

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (isEmpty(json.get("templateImport"))) {
            return badRequest("Missing parameter [templateImport]");
        } else if (isEmpty(json.get("buyerID"))) {
            return badRequest("Missing parameter [buyerID]");
        }

        // The template is read as the base AccountsTemplateImport type. buyerID is read with
        // textValue, so it must be a JSON string to give a non-null value.
        wsObject = Json.fromJson(json.get("templateImport"), AccountsTemplateImport.class);
        buyerID = json.get("buyerID").textValue();

        OBUser user = request.attrs().get(OBAttrs.USER);

        // A JSON null template converts to null and is answered with 500, not 400.
        if (wsObject == null) {
            return internalServerError("expecting Json Data");
        }

        // The service receives the template together with the buyer id and the user. Its outcome
        // is not checked here.
        this.accountingImportService.saveAndCheckExportTemplate(wsObject, buyerID, user);
        // Replies with the id held by the template object after the service call.
        return Action.ok(wsObject.getId());
    }

    //////// FINANCIAL PERIOD AND LEDGER

    @With(BasicAuthenticationAction.class)
    public Result editFinancialPeriod(Http.Request request) {

        JsonNode json = request.body().asJson();
        FinancialPeriod wsObject;
        String pBuyerID;

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (isEmpty(json.get("financialPeriod"))) {
            return badRequest("Missing parameter [financialPeriod]");
        } else if (isEmpty(json.get("buyerID"))) {
            return badRequest("Missing parameter [buyerID]");
        } else {

            // The period is converted before the buyer is looked up, so a bad period payload fails
            // before any buyer data is read.
            wsObject = Json.fromJson(json.get("financialPeriod"), FinancialPeriod.class);
            pBuyerID = json.get("buyerID").textValue();

            if (!pBuyerID.isEmpty()) {
                // The period is added to the buyer in memory and then the whole buyer is saved
                // through editBuyer. Skipping editBuyer would leave the change unsaved.
                Buyer buyer = this.buyerService.getBuyerByID(pBuyerID);
                if (buyer != null) {
                    buyer.addFinancialPeriod(wsObject);
                    this.buyerService.editBuyer(buyer);
                    return Action.ok(buyer.getId());

                }
            }
        }

        // An unknown buyer, or an empty id text, ends here with a 500 and no body.
        return Action.internalServerError();
    }

    ///////////// BUNDLE

    @With(BasicAuthenticationAction.class)
    public Result deleteBundle(Http.Request request, String id) {

        // A null id skips the lookup and falls through to the 500 below.
        if (id != null) {

            OBUser user = request.attrs().get(OBAttrs.USER);

            AccountEntryBundle toDelete = accountEntryBundleDAO.getByID(id);

            // Short-circuit evaluation means the service is never called for an id the DAO cannot
            // find. Both a missing bundle and a failed delete give the same 500.
            if (toDelete != null && bundleService.deleteBundle(toDelete, user)) {
                return Action.ok();
            }
        }

        return internalServerError("Impossible to delete bundle with id: " + id);
    }

    @With(BasicAuthenticationAction.class)
    public Result exportBundleSuccess(Http.Request request) {

        JsonNode json = request.body().asJson();
        String bundleID;

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (isEmpty(json.get("bundleID"))) {
            return badRequest("Missing parameter [bundleID]");
        } else {
            // Json.fromJson on a text node gives its text. The null and empty checks below cover a
            // node that converts to nothing useful.
            bundleID = Json.fromJson(json.get("bundleID"), String.class);
            OBUser user = request.attrs().get(OBAttrs.USER);

            // Success is reported as plain text. exportBundleFailed replies with a JSON string
            // instead.
            if (bundleID != null && !bundleID.isEmpty() && bundleService.exportBundleSuccess(bundleID, user)) {
                return Action.ok("Export success");
            }
        }
        return internalServerError("Impossible to make export success");
    }

    @With(BasicAuthenticationAction.class)
    public Result exportBundleFailed(Http.Request request) {

        JsonNode json = request.body().asJson();
        String bundleID;

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (isEmpty(json.get("bundleID"))) {
            return badRequest("Missing parameter [bundleID]");
        } else {
            bundleID = Json.fromJson(json.get("bundleID"), String.class);
            OBUser user = request.attrs().get(OBAttrs.USER);

            if (bundleID != null && !bundleID.isEmpty() && bundleService.exportBundleFailed(bundleID, user)) {
                // The body is the JSON-encoded string "export failed", not plain text as in
                // exportBundleSuccess.
                return Action.ok(Json.toJson("export failed"));
            }
        }

        return internalServerError("Impossible to update bundle");
    }

    @With(BasicAuthenticationAction.class)
    public Result editLedger(Http.Request request) {

        JsonNode json = request.body().asJson();
        Ledger wsObject;
        String pBuyerID;

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (isEmpty(json.get("ledger"))) {
            return badRequest("Missing parameter [ledger]");
        } else if (isEmpty(json.get("buyerID"))) {
            return badRequest("Missing parameter [buyerID]");
        } else {

            // Same flow as editFinancialPeriod: convert the ledger, find the buyer, add the
            // ledger, save the whole buyer, reply with the buyer id.
            wsObject = Json.fromJson(json.get("ledger"), Ledger.class);
            pBuyerID = json.get("buyerID").textValue();

            if (!pBuyerID.isEmpty()) {
                Buyer buyer = this.buyerService.getBuyerByID(pBuyerID);
                if (buyer != null) {
                    buyer.addLedger(wsObject);
                    this.buyerService.editBuyer(buyer);
                    return Action.ok(buyer.getId());

                }
            }
        }

        // An unknown buyer or an empty id text ends with a 500 and no body.
        return Action.internalServerError();
    }

    @With(BasicAuthenticationAction.class)
    public Result changeImportTemplateDefault(Http.Request request) {

        String id;

        try {
            JsonNode json = request.body().asJson();

            if (json == null) {
                return badRequest("Expecting Json data");
            } else if (isEmpty(json.get("id"))) {
                return badRequest("Missing parameter [id]");
            } else {
                // asText also accepts a numeric id node, turning 12 into "12".
                id = json.get("id").asText();

                // The DAO reports whether the default changed. False falls through to the final
                // 500, which has the same message as an exception.
                if (templateImportDAO.changeTemplateUsed(id)) {
                    return Action.ok(id);
                }
            }
        } catch (Exception e) {
            return internalServerError("can't change default template");
        }

        return internalServerError("can't change default template");
    }

    @With(BasicAuthenticationAction.class)
    public Result getImportTemplates(String type) {

        // The URL value must match one of five exact simple class names. Anything else leaves the
        // switch and gets a 500 with no body.
        switch (type) {
            case "AccountsTemplateImportXML":
                Iterable<AccountsTemplateImportXML> templates = accountingImportService.getByType(AccountsTemplateImportXML.class);
                return Action.ok(Json.toJson(templates));

            case "AccountsTemplateImportTxtCSV":
                Iterable<AccountsTemplateImportTxtCSV> templatesTxtCSV = accountingImportService.getByType(AccountsTemplateImportTxtCSV.class);
                return Action.ok(Json.toJson(templatesTxtCSV));

            case "AccountsTemplateImportBDDSQL":
                Iterable<AccountsTemplateImportBDDSQL> templatesBDDSQL = accountingImportService.getByType(AccountsTemplateImportBDDSQL.class);
                return Action.ok(Json.toJson(templatesBDDSQL));

            case "AccountsTemplateImportSageOM":
                Iterable<AccountsTemplateImportSageOM> templateImportSageOMs = accountingImportService.getByType(AccountsTemplateImportSageOM.class);
                return Action.ok(Json.toJson(templateImportSageOMs));

            case "AccountsTemplateImportSageOMC":
                Iterable<AccountsTemplateImportSageOMC> templateImportSageOMCs = accountingImportService.getByType(AccountsTemplateImportSageOMC.class);
                return Action.ok(Json.toJson(templateImportSageOMCs));

            default:
                break;
        }

        return internalServerError();
    }

    @With(BasicAuthenticationAction.class)
    public Result getDefaultImportTemplates() {

        // The service returns null when no import template is the default.
        AccountsTemplateImport defaultTemplate = this.accountingImportService.getDefaultImportTemplates();

        if (defaultTemplate != null) {
            return Action.ok(Json.toJson(defaultTemplate));
        }

        // With no default, the reply is 200 with an empty body, not 404, so clients must treat ""
        // as no default.
        return Action.ok("");
    }


    @With(BasicAuthenticationAction.class)
    public Result getImportTemplateById(String id) {
        try {
            // Any exception from the lookup or from serialisation becomes a 500 that names the id.
            return Action.ok(Json.toJson(this.accountingImportService.getImportTemplateById(id)));
        } catch (Exception e) {
            return internalServerError("can't get import export template:" + id);
        }
    }

    @With(BasicAuthenticationAction.class)
    public Result getAccountAutocomplete(String buyerId, String textToSearch, String nbMax, String searchMode, String pType, String page) {

        int nbMaxI = 0;
        int pageI = 0;

        // Enum.valueOf runs first and throws IllegalArgumentException unless searchMode exactly
        // matches a constant name, so a bad mode fails even when the other arguments are valid.
        Autocomplete.SearchMode searchModeM = Autocomplete.SearchMode.valueOf(searchMode);

        // Same "_" placeholder rule as getAccounts: absent or "_" leaves 0, other text must parse
        // as an integer.
        if (nbMax != null && !nbMax.isEmpty() && !nbMax.equals("_")) {
            nbMaxI = Integer.parseInt(nbMax);
        }

        if (page != null && !page.isEmpty() && !page.equals("_")) {
            pageI = Integer.parseInt(page);
        }

        if (buyerId != null && !buyerId.isEmpty()) {
            // textToSearch and pType go to the service unchanged. Only the buyer id is checked
            // here.
            return Action.ok(Json.toJson(this.accountService.getAccountsByAutocomplete(buyerId, textToSearch, nbMaxI, pageI, searchModeM, pType)));
        }

        return Action.internalServerError("Can't find buyer : " + buyerId);
    }

    @With(BasicAuthenticationAction.class)
    public Result getAccount(String buyerId, String accountNumber, String genericAccountNumber) {

        Object account;

        if (buyerId != null && !buyerId.isEmpty()) {
            if (accountNumber != null && !accountNumber.isEmpty()) {

                // genericAccountNumber works only as a switch. Any value other than null or "_"
                // selects the personal account lookup, and the value itself is never passed on.
                // For example, "_" runs getAccountByAccountNumber and "401" runs
                // getPersonalAccountByAccountNumber.
                if (genericAccountNumber != null && !"_".equals(genericAccountNumber)) {
                    account = this.accountDao.getPersonalAccountByAccountNumber(accountNumber, buyerId, true);
                } else {
                    account = this.accountDao.getAccountByAccountNumber(accountNumber, buyerId, true);
                }

                if (account != null) {
                    return Action.ok(Json.toJson(account));
                }

            } else {
                return Action.badRequest("Missing parameter [accountNumber]");
            }

            // An account that is not found gives 500, while a missing accountNumber gives 400
            // above.
            return Action.internalServerError("Can't find account number : " + accountNumber);
        }

        return Action.badRequest("Missing parameter [buyerId]");
    }

    //////////////////ACCOUNTING CONFIGURATION

    @With(BasicAuthenticationAction.class)
    public Result getAccountingConfiguration() {
        try {
            GeneralAccountingConfiguration accountingConfiguration = accountingConfigurationService.getConfig();
            // A stored configuration is returned as JSON. With none stored, control reaches the
            // empty 200 below.
            if (accountingConfiguration != null) {
                return Action.ok(Json.toJson(accountingConfiguration));
            }
        } catch (Exception e) {
            return Action.internalServerError("can't get accounting configuration");
        }

        // Empty 200 body when no configuration exists. Only an exception gives a 500.
        return Action.ok();
    }

    @With(BasicAuthenticationAction.class)
    public Result editAccountingConfiguration(Http.Request request) {

        // The whole request body is read as the new configuration. A JSON null body converts to
        // null and gets the 500 below.
        GeneralAccountingConfiguration wsObject = Json.fromJson(request.body().asJson(), GeneralAccountingConfiguration.class);

        if (wsObject != null) {

            OBUser user = request.attrs().get(OBAttrs.USER);
            // The old configuration must be read before save, because the buyer matching below
            // compares buyers with the settings they had before this change.
            GeneralAccountingConfiguration oldConf = accountingConfigurationService.getConfig();

            accountingConfigurationService.save(wsObject);

            // With no stored configuration the default one is used for comparison, so buyers still
            // on the defaults are treated as following the global settings.
            if (oldConf == null) {
                oldConf = accountingConfigurationService.getDefaultConfig();
            }

            List<String> buyerIDtoUpdateDiscountRate = new ArrayList<>();

            Iterable<Buyer> buyers = this.buyerService.getAllBuyers();
            if (buyers != null) {
                for (Buyer b : buyers) {
                    // Buyers whose settings equal the old global configuration get the new one.
                    // Buyers with their own settings are left alone. For example, with buyers A
                    // (matching) and B (custom), only A is updated and recorded.
                    if (oldConf.equalsWithBuyerConfig(b)) {
                        buyerIDtoUpdateDiscountRate.add(b.id);
                        b.setAccountingConfiguration(wsObject);
                        this.buyerService.editBuyer(b);
                    }
                }
            }

            // Third parts are updated only when the apply-discount-rate setting changed and at
            // least one buyer followed the old configuration. With the setting going from false to
            // true and only A matching, just A's id is passed with the new value.
            if (oldConf.getApplyDiscountRate() != wsObject.getApplyDiscountRate() && !buyerIDtoUpdateDiscountRate.isEmpty()) {
                this.thirdPartService.updateDiscountRateGeneration(buyerIDtoUpdateDiscountRate, wsObject.getApplyDiscountRate());
            }

            // The log's subject is the configuration's id.
            logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.accounting.change.configuration"),
                    Log.ACTION.UPDATE, Log.TOPIC.ACCOUNTS, wsObject.getId(), user.getLogin()));

            return Action.ok(wsObject.getId());
        }

        return Action.internalServerError("Problem during accounting configuration editing");
    }

    @With(BasicAuthenticationAction.class)
    public Result getCurrentBundle(Http.Request request) {

        JsonNode json = request.body().asJson();
        FinancialPeriod pfinancial;
        Ledger pledger;
        String pBuyerID;

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (json.get("financial") == null) {
            return badRequest("Missing parameter [financial]");
        } else if (json.get("ledger") == null) {
            return badRequest("Missing parameter [ledger]");
        } else if (isEmpty(json.get("buyer"))) {
            return badRequest("Missing parameter [buyer]");
        } else {

            pBuyerID = json.get("buyer").asText();
            pfinancial = Json.fromJson(json.get("financial"), FinancialPeriod.class);
            pledger = Json.fromJson(json.get("ledger"), Ledger.class);

            // The buyer id is read with asText, so a numeric buyer value also gives its text form.
            return Action.ok(Json.toJson(bundleService.getCurrentBundles(pBuyerID, pfinancial, pledger)));
        }
    }

    @With(BasicAuthenticationAction.class)
    public Result getAllLedgerFromBuyer(String buyerId) {

        if (buyerId != null && !buyerId.isEmpty()) {
            Iterable<Ledger> ledgers = accountEntryDAO.getAllLedgerExist(buyerId);
            List<Ledger> finalLedgers = new ArrayList<>();
            // Removes duplicates by value and keeps the first of each group in DAO order. For
            // example, ledgers [L1, L2, L3], where L3 equals L1 in value, give [L1, L2]. Each
            // check scans the list built so far.
            for (Ledger f : ledgers) {
                if (finalLedgers.stream().noneMatch(e -> e.isEqualsValues(f))) {
                    finalLedgers.add(f);
                }
            }
            return Action.ok(Json.toJson(finalLedgers));
        }

        // A null or empty buyer id gives a 500 with no body.
        return internalServerError();
    }

    @With(BasicAuthenticationAction.class)
    public Result getAllFinancialPeriodFromBuyer(String buyerId) {

        if (buyerId != null && !buyerId.isEmpty()) {
            Iterable<FinancialPeriod> financials = accountEntryDAO.getAllFinancialPeriodExist(buyerId);
            List<FinancialPeriod> finalFinancials = new ArrayList<>();
            // Same first-wins removal of duplicates as for ledgers, using
            // FinancialPeriod.isEqualsValues.
            for (FinancialPeriod f : financials) {
                if (finalFinancials.stream().noneMatch(e -> e.isEqualsValues(f))) {
                    finalFinancials.add(f);
                }
            }
            return Action.ok(Json.toJson(finalFinancials));
        }

        return internalServerError();
    }

    //////////////////// Get account entry Bundle
    @With(BasicAuthenticationAction.class)
    public Result getBundles(Http.Request request) {

        // The period and ledger filters stay null unless the body provides them.
        FinancialPeriod pFinancialPeriod = null;
        Ledger pLedger = null;
        // The state defaults to EMPTY when the body has no "state" key.
        AccountEntryBundle.STATE state = AccountEntryBundle.STATE.EMPTY;
        JsonNode json = request.body().asJson();
        String pBuyerID;
        String pLimit;
        String pPage;


        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (isEmpty(json.get("page"))) {
            return badRequest("Missing parameter [page]");
        } else if (isEmpty(json.get("limit"))) {
            return badRequest("Missing parameter [limit]");
        } else if (isEmpty(json.get("buyer"))) {
            return badRequest("Missing parameter [buyer]");
        } else {

            // Only a missing key leaves a filter null. A key present as JSON null is still passed
            // to Json.fromJson.
            if (json.get("financialPeriod") != null) {
                pFinancialPeriod = Json.fromJson(json.get("financialPeriod"), FinancialPeriod.class);
            }
            if (json.get("ledger") != null) {
                pLedger = Json.fromJson(json.get("ledger"), Ledger.class);
            }
            if (json.get("state") != null) {
                state = Json.fromJson(json.get("state"), AccountEntryBundle.STATE.class);
            }

            pBuyerID = json.get("buyer").asText();
            // limit and page reach the service as text. A numeric node passes isEmpty and asText
            // turns 10 into "10".
            pLimit = json.get("limit").asText();
            pPage = json.get("page").asText();

            return Action.ok(Json.toJson(bundleService.getBundles(pBuyerID, pLimit, pPage, pFinancialPeriod, pLedger, state)));

        }
    }

    ///////////////////EXPORT

    @With(BasicAuthenticationAction.class)
    public Result exportBundle(Http.Request request) throws IOException, OBException {

        JsonNode json = request.body().asJson();
        AccountEntryBundle wsObject;
        int nbStartPieceNumber;
        // fileName and extension stay "" unless the body gives non-empty values.
        String fileName = "";
        String extension = "";

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (isEmpty(json.get("bundle"))) {
            return badRequest("Missing parameter [bundle]");
        } else if (isEmpty(json.get("nbStartPiece"))) {
            return badRequest("Missing parameter [nbStartPiece]");
        } else {

            if (!isEmpty(json.get("fileName"))) {
                fileName = json.get("fileName").asText();
            }
            if (!isEmpty(json.get("extension"))) {
                extension = json.get("extension").asText();
            }

            wsObject = Json.fromJson(json.get("bundle"), AccountEntryBundle.class);
            // asInt reads a number or numeric text. Text that is not a number gives 0.
            nbStartPieceNumber = json.get("nbStartPiece").asInt();

            if (wsObject != null) {

                // A bundle is refused unless at least one entry is flagged for export. An empty
                // entry list is refused too, because noneMatch on an empty stream is true.
                if (wsObject.getListAccountEntries().stream().noneMatch(AccountEntry::isExport)) {
                    return Action.internalServerError("Cannot export empty bundle");
                }

                OBUser user = request.attrs().get(OBAttrs.USER);

                // The service receives the parsed bundle, the user, the starting piece number and
                // the optional file name and extension. A null result or isExported false gives
                // the "cannot export bundle" 500.
                ExportedBundle exportedBundle = this.bundleService.export(wsObject, user, nbStartPieceNumber, fileName, extension);

                // Send outputs if export is successful
                if (exportedBundle != null && exportedBundle.isExported()) {

                    for (AccountEntry accountEntry : wsObject.getListAccountEntries()) {
                        // The after-export outputs are read again for each entry. When none are
                        // configured, no document is looked up and nothing is sent.
                        List<StandardOutput> sendAfterExport = this.appInformationDAO.getAppInformation().getStandardOutputFromUsage(AppInformation.OUTPUT.AFTER_EXPORT);
                        if (sendAfterExport != null && sendAfterExport.size() > 0) {

                            // Each entry points to its document bean by id. Entries whose bean is
                            // not found are skipped.
                            DocumentBean bean = this.documentBeanDao.getById(accountEntry.getDocumentBeanId());

                            if (bean != null) {
                                // The output is set up first, moving the document from its current
                                // state to DOCUMENT_FINAL with the after-export outputs, and only
                                // then sent. Sending first would use outputs that were not yet set
                                // up.
                                this.documentOutputService.initOutput(bean, DocumentState.DOCUMENT_FINAL, bean.getState(), sendAfterExport);
                                this.outputController.sendOutput(bean, user, false);
                            }
                        }
                    }

                    Result result;
                    // The response shape comes from the service's export type, decided after the
                    // outputs are already sent. So even the unsupported-type 500 follows a
                    // completed export and sent outputs.
                    switch (accountingExportService.getExportType()) {
                        case FILE_SERVER_GENERATED:
                            if (exportedBundle instanceof ExportedBundleFile) {
                                ExportedBundleFile exportedBundleFile = (ExportedBundleFile) exportedBundle;
                                // Sends the file bytes with its content type, an attachment
                                // disposition for download and two plain headers that repeat the
                                // file name and give the bundle id.
                                result = ok(exportedBundleFile.getFile())
                                        .as(exportedBundleFile.getContentType())
                                        .withHeader("Content-disposition", "attachment; filename=" + exportedBundleFile.getFileName())
                                        .withHeader("fileName", exportedBundleFile.getFileName())
                                        .withHeader("BundleID", exportedBundleFile.getBundle().getId());
                            } else {
                                result = Action.internalServerError("Returned type is not a file format");
                            }
                            break;
                        case CLIENT_EXPORT:
                            // In this mode the server returns the exported bundle as JSON instead
                            // of a file.
                            result = ok(Json.toJson(exportedBundle.getBundle()));
                            break;
                        default:
                            result = Action.internalServerError("There is no supported export format");
                    }

                    return result;
                } else {
                    return Action.internalServerError("cannot export bundle");
                }
            } else {
                return Action.internalServerError("Cannot parse bundle");
            }
        }
    }


    @With(BasicAuthenticationAction.class)
    public Result getExportTemplates(String pType) {

        // Unlike getImportTemplates, a null or empty type gets 400 here. An unknown name falls to
        // the default 500.
        if (pType == null || pType.equals("")) {
            return badRequest("Missing correct parameter [pType]");
        }

        switch (pType) {
            case "AccountingExportTemplateTxtCSV":
                Iterable<AccountingExportTemplateTxtCSV> templates = accountingExportService.getByType(AccountingExportTemplateTxtCSV.class);
                return Action.ok(Json.toJson(templates));

            case "AccountingExportTemplateSageOM":
                Iterable<AccountingExportTemplateSageOM> templatesOM = accountingExportService.getByType(AccountingExportTemplateSageOM.class);
                return Action.ok(Json.toJson(templatesOM));

            case "AccountingExportTemplateSageOMC":
                Iterable<AccountingExportTemplateSageOMC> templatesOMC = accountingExportService.getByType(AccountingExportTemplateSageOMC.class);
                return Action.ok(Json.toJson(templatesOMC));

            case "AccountingExportTemplateScript":
                Iterable<AccountingExportTemplateScript> templatesScript = accountingExportService.getByType(AccountingExportTemplateScript.class);
                return Action.ok(Json.toJson(templatesScript));

            default:
                return internalServerError();

        }
    }

    @With(BasicAuthenticationAction.class)
    public Result getExportTemplateById(String pID) {
        // A null template gives a 500 with no body.
        AccountingExportTemplate template = this.accountingExportService.getByID(pID);
        if (template != null) {
            return ok(Json.toJson(template));
        }
        return internalServerError();
    }

    @With(BasicAuthenticationAction.class)
    public Result getNbUnexportedEntriesFromBuyer(OBObjectID buyerID) {

        // The buyer id comes as an OBObjectID. A null wrapper or a null inner id gives 500 with
        // "Bad buyer id".
        if (buyerID != null && buyerID.getObjectId() != null) {
            // The count is returned as plain text, not JSON, through Long.toString.
            return Action.ok(Long.toString(accountEntryService.getNbUnexportedEntriesByBuyer(buyerID.getObjectId())));
        }
        return Action.internalServerError("Bad buyer id");
    }

    @With(BasicAuthenticationAction.class)
    public Result getNbUnexportedEntries() {
        // Returns the service's per-buyer unexported counts as JSON.
        return Action.ok(Json.toJson(accountEntryService.getNbUnexportedEntriesSortByBuyer()));
    }

    @With(BasicAuthenticationAction.class)
    public Result deleteExportTemplate(Http.Request request, String id) {

        OBUser user = request.attrs().get(OBAttrs.USER);

        try {
            // Same pattern as deleteImportTemplate: the delete and the log share one try block,
            // and any exception gives a 500 with the id.
            accountingTemplateExportDAO.delete(id);
            logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.accounting.delete.export.template"),
                    Log.ACTION.DELETE, Log.TOPIC.TEMPLATES, id, user.getLogin()));
            return Action.ok("");
        } catch (Exception e) {
            return internalServerError("can't delete export template: " + id);
        }
    }

    @With(BasicAuthenticationAction.class)
    public Result changeExportTemplateDefault(Http.Request request) {

        String id;

        try {
            JsonNode json = request.body().asJson();

            if (json == null) {
                return badRequest("Expecting Json data");
            } else if (isEmpty(json.get("id"))) {
                return badRequest("Missing parameter [id]");

            } else {
                // asText accepts a numeric id node too. If the DAO returns false, the same 500
                // message as for an exception is sent.
                id = json.get("id").asText();
                if (accountingTemplateExportDAO.changeTemplateUsed(id)) {
                    return Action.ok(id);
                }
            }

        } catch (Exception e) {
            return internalServerError("can't change default export template");
        }

        return internalServerError("can't change default export template");
    }


    @With(BasicAuthenticationAction.class)
    public Result getDefaultExportTemplate() {

        // The service returns null when no export template is the default.
        AccountingExportTemplate templates = accountingExportService.getDefaultExportTemplate();

        if (templates != null) {
            return Action.ok(Json.toJson(templates));
        }

        // With no default export template, the reply is 200 with an empty body.
        return Action.ok("");
    }

    @With(BasicAuthenticationAction.class)
    public Result editExportTemplate(Http.Request request) {

        JsonNode json = request.body().asJson();
        AccountingExportTemplate wsObject;
        String buyerID;

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (isEmpty(json.get("templateExport"))) {
            return badRequest("Missing parameter [templateExport]");
        } else if (isEmpty(json.get("buyerID"))) {
            return badRequest("Missing parameter [buyerID]");
        } else {

            // The template is read as the base AccountingExportTemplate type. buyerID is read with
            // textValue, so it should be a JSON string.
            wsObject = Json.fromJson(json.get("templateExport"), AccountingExportTemplate.class);
            buyerID = json.get("buyerID").textValue();

            OBUser user = request.attrs().get(OBAttrs.USER);

            // The service receives the template, the buyer id and the user. The reply is the
            // template's id as held after the call.
            this.accountingExportService.save(wsObject, buyerID, user);

            return Action.ok(wsObject.getId());
        }
    }

    @With(BasicAuthenticationAction.class)
    public Result getVariablesToBind() {

        // Builds the list of variables an export template can bind, in this order: document index
        // extractors, buyer additional information, configured non-system entry columns, then the
        // fixed built-in names. Earlier entries win in the checks for duplicates.
        List<ExportVariableModel> finalList = new ArrayList<>();

        try {
            Iterable<Template> templates = this.templateLoader.getAllGenericAccountingTemplate();

            for (Template template : templates) {
                DocumentType type = this.documentTypeService.getByID(template.getDocumentType());
                // Templates whose document type is not found add nothing.
                if (type != null) {
                    for (SimpleDocIndexExtractor extractor : template.getAllSimpleDocIndexExtractorWithoutArticles()) {
                        // Duplicates are found by idVariable across all templates, so the first
                        // template to give an extractor id sets its label. For example, two
                        // document types sharing extractor "total" give one variable labelled with
                        // the first type's name.
                        if (finalList.stream().noneMatch(e -> e.getIdVariable().equals(extractor.getId()))) {
                            // The label has the form "index name - document type name". Extractor
                            // id is used both as the variable id and as the binding key.
                            finalList.add(new ExportVariableModel(extractor.getId(), extractor.getDocIndexName() + " - " + type.getName(), extractor.getId(), ExportVariableModel.CONTEXT_VARIABLE.DOCUMENT));
                        }
                    }
                }
            }

            // Additional information comes from a single buyer given by getOneBuyer. Its entries
            // are added without a duplicate check, with the id as variable id and the label as
            // binding key.
            Buyer buyer = this.buyerService.getOneBuyer();
            if (buyer != null && buyer.getAdditionalInformations() != null) {
                for (AdditionalInformation additionalInformation : buyer.getAdditionalInformations()) {
                    finalList.add(new ExportVariableModel(additionalInformation.getId(), additionalInformation.getLabel(), additionalInformation.getLabel(), ExportVariableModel.CONTEXT_VARIABLE.BUYER));
                }
            }

            GeneralAccountingConfiguration generalAccountingConfiguration = accountingConfigurationService.getConfig();
            if (generalAccountingConfiguration != null && generalAccountingConfiguration.getAccountingTypeConfigs() != null) {
                generalAccountingConfiguration.getAccountingTypeConfigs().forEach(accountingTypeConfig -> {
                    if (accountingTypeConfig != null && accountingTypeConfig.getColumnsToDisplay() != null && accountingTypeConfig.getColumnsToDisplay().getColumnToDisplays() != null) {
                        accountingTypeConfig.getColumnsToDisplay().getColumnToDisplays().forEach(col -> {
                            // System columns are skipped. A column is also skipped when an earlier
                            // variable already uses its key, matched on idToBind, not idVariable.
                            if (!col.getIsSystem() && finalList.stream().noneMatch(f -> f.getIdToBind().equals(col.getKey()))) {
                                finalList.add(new ExportVariableModel(col.getKey(), col.getTitle(), col.getKey(), ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
                            }
                        });
                    }
                });
            }

            // The built-in variables are appended every time, with no duplicate check. Each has an
            // empty label, the same text as id and binding key, and a context naming what it reads
            // from.
            finalList.add(new ExportVariableModel("BUYER_VARIABLE", "", "BUYER_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.BUYER));
            finalList.add(new ExportVariableModel("THIRDPART_VARIABLE", "", "THIRDPART_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.THIRDPART));
            finalList.add(new ExportVariableModel("EXPORT_DATE_VARIABLE", "", "EXPORT_DATE_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.BUNDLE));
            finalList.add(new ExportVariableModel("ENTRY_DATE_VARIABLE", "", "ENTRY_DATE_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("DEBIT_VARIABLE", "", "DEBIT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("CREDIT_VARIABLE", "", "CREDIT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("VAT_RATE_VARIABLE", "", "VAT_RATE_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("DEBIT_OR_CREDIT_VARIABLE", "", "DEBIT_OR_CREDIT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("PIECE_NUMBER_ENTRY_VARIABLE", "", "PIECE_NUMBER_ENTRY_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("LABEL_VARIABLE", "", "LABEL_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("ACCOUNT_VARIABLE", "", "ACCOUNT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("DOCUMENT_PERSONAL_ACCOUNT_NUMBER", "", "DOCUMENT_PERSONAL_ACCOUNT_NUMBER", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("DOCUMENT_GENERAL_ACCOUNT_NUMBER", "", "DOCUMENT_GENERAL_ACCOUNT_NUMBER", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("PERSONALACCOUNT_OR_ACCOUNT_VARIABLE", "", "PERSONALACCOUNT_OR_ACCOUNT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("PERSONAL_ACCOUNT_VARIABLE", "", "PERSONAL_ACCOUNT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("LABEL_DEBIT_CREDIT_VARIABLE", "", "LABEL_DEBIT_CREDIT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("ID_DMS_VARIABLE", "", "ID_DMS_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.DOCUMENT));
            finalList.add(new ExportVariableModel("ID_DOCUMENT", "", "ID_DOCUMENT", ExportVariableModel.CONTEXT_VARIABLE.DOCUMENT));
            finalList.add(new ExportVariableModel("FINANCIAL_PERIOD_STARTDATE", "", "FINANCIAL_PERIOD_STARTDATE", ExportVariableModel.CONTEXT_VARIABLE.FINANCIALPERIOD));
            finalList.add(new ExportVariableModel("FINANCIAL_PERIOD_ENDDATE", "", "FINANCIAL_PERIOD_ENDDATE", ExportVariableModel.CONTEXT_VARIABLE.FINANCIALPERIOD));
            finalList.add(new ExportVariableModel("LEDGER_NAME", "", "LEDGER_NAME", ExportVariableModel.CONTEXT_VARIABLE.LEDGER));
            finalList.add(new ExportVariableModel("LEDGER_CODE", "", "LEDGER_CODE", ExportVariableModel.CONTEXT_VARIABLE.LEDGER));
            finalList.add(new ExportVariableModel("LEDGER_TYPE", "", "LEDGER_TYPE", ExportVariableModel.CONTEXT_VARIABLE.LEDGER));
            finalList.add(new ExportVariableModel("ACCOUNT_NUMBER", "", "ACCOUNT_NUMBER", ExportVariableModel.CONTEXT_VARIABLE.ACCOUNT));
            finalList.add(new ExportVariableModel("ACCOUNT_LABEL", "", "ACCOUNT_LABEL", ExportVariableModel.CONTEXT_VARIABLE.ACCOUNT));
            finalList.add(new ExportVariableModel("ACCOUNT_ADDITIONAL_INFORMATION", "", "ACCOUNT_ADDITIONAL_INFORMATION", ExportVariableModel.CONTEXT_VARIABLE.ACCOUNT));
            finalList.add(new ExportVariableModel("PERSONAL_ACCOUNT_NUMBER", "", "PERSONAL_ACCOUNT_NUMBER", ExportVariableModel.CONTEXT_VARIABLE.ACCOUNT));
            finalList.add(new ExportVariableModel("ANALYTIC_AMOUNT", "", "ANALYTIC_AMOUNT", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
            finalList.add(new ExportVariableModel("ANALYTIC_PERCENT", "", "ANALYTIC_PERCENT", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
            finalList.add(new ExportVariableModel("ANALYTIC_PLAN_CODE", "", "ANALYTIC_PLAN_CODE", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
            finalList.add(new ExportVariableModel("ANALYTIC_PLAN_NAME", "", "ANALYTIC_PLAN_NAME", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
            finalList.add(new ExportVariableModel("ANALYTIC_SECTION_CODE", "", "ANALYTIC_SECTION_CODE", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
            finalList.add(new ExportVariableModel("ANALYTIC_SECTION_NAME", "", "ANALYTIC_SECTION_NAME", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
            finalList.add(new ExportVariableModel("DOCUMENT_TYPE", "", "DOCUMENT_TYPE", ExportVariableModel.CONTEXT_VARIABLE.DOCUMENT));
            finalList.add(new ExportVariableModel("LINE_NUMBER_IN_ENTRY", "", "LINE_NUMBER_IN_ENTRY", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));

            return Action.ok(Json.toJson(finalList));

        } catch (Exception e) {
            // Any exception during the build discards the partial list and gives a 500 with no
            // body.
            return internalServerError();
        }
    }

    ////////////////// Generate account entry
    @With(BasicAuthenticationAction.class)
    public Result generateAccountEntry(Http.Request request) {

        JsonNode json = request.body().asJson();
        AIndexInfo[] tabInfos;
        String idDocument;
        FlatDocumentIndexes flatDoc;
        String parentTemplateID;
        TemplateAEPart[] templateAEParts;
        String buyerID;
        String thirdPartID;

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (isEmpty(json.get("idDocument"))) {
            return badRequest("Missing parameter [idDocument]");
        } else if (isEmpty(json.get("infos"))) {
            return badRequest("Missing parameter [infos]");
        } else if (isEmpty(json.get("buyerID"))) {
            return badRequest("Missing parameter [buyerID]");
        } else if (isEmpty(json.get("thirdPartID"))) {
            return badRequest("Missing parameter [thirdPartID]");
        } else if (isEmpty(json.get("parentTemplateID"))) {
            return badRequest("Missing parameter [parentTemplateID]");
        } else if (isEmpty(json.get("templateAEParts"))) {
            return badRequest("Missing parameter [templateAEParts]");
        } else {

            // The index infos are wrapped in FlatDocumentIndexes, the shape the builder service
            // works with.
            tabInfos = Json.fromJson(json.get("infos"), AIndexInfo[].class);
            flatDoc = new FlatDocumentIndexes(Lists.newArrayList(tabInfos));
            idDocument = json.get("idDocument").textValue();
            // The template parts come from the body. Every text field is read with textValue, so
            // each must be a JSON string.
            templateAEParts = Json.fromJson(json.get("templateAEParts"), TemplateAEPart[].class);
            thirdPartID = json.get("thirdPartID").textValue();
            buyerID = json.get("buyerID").textValue();
            parentTemplateID = json.get("parentTemplateID").textValue();

            OBUser user = request.attrs().get(OBAttrs.USER);

            // A JSON null for the parts converts to null, which skips generation and ends in the
            // empty 200.
            if (templateAEParts != null) {

                // Generation takes two steps: build collects the document, buyer, third part,
                // parent template, parts and user into one parameter object, then
                // generateAccountEntry uses it.
                AEBuilderParams aeBuilderParams = this.accountEntryBuilderService.build(idDocument, flatDoc, buyerID, thirdPartID, parentTemplateID, Lists.newArrayList(templateAEParts), user);

                List<AccountEntry> accountEntry = this.accountEntryBuilderService.generateAccountEntry(aeBuilderParams);

                // A null entry list, like null parts, gives 200 with an empty body, not an error.
                if (accountEntry != null) {
                    return Action.ok(Json.toJson(accountEntry));
                }
            }

            return Action.ok("");
        }
    }

    @With(BasicAuthenticationAction.class)
    public Result getLabelFromFormat(Http.Request request) {

        JsonNode json = request.body().asJson();
        AIndexInfo[] tabInfos;
        String idDocument;
        FlatDocumentIndexes flatDoc;
        String thirdPartID;
        String buyerID;
        String parentTemplateID;

        Ledger ledger;
        AIndexInfo currentIndex;
        boolean includeArticle;
        long longStartPeriodDivisionLong;
        long longEndPeriodDivisionLong;
        int idGenerationDivision;
        boolean isDiscountRateGeneration;

        // Eleven fields are required, checked in this order. The first missing one decides the 400
        // message.
        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (isEmpty(json.get("idDocument"))) {
            return badRequest("Missing parameter [idDocument]");
        } else if (isEmpty(json.get("infos"))) {
            return badRequest("Missing parameter [infos]");
        } else if (isEmpty(json.get("buyerID"))) {
            return badRequest("Missing parameter [buyerID]");
        } else if (isEmpty(json.get("thirdPartID"))) {
            return badRequest("Missing parameter [thirdPartID]");
        } else if (isEmpty(json.get("parentTemplateID"))) {
            return badRequest("Missing parameter [parentTemplateID]");
        } else if (isEmpty(json.get("currentIndex"))) {
            return badRequest("Missing parameter [currentIndex]");
        } else if (isEmpty(json.get("includeArticle"))) {
            return badRequest("Missing parameter [includeArticle]");
        } else if (isEmpty(json.get("dateStartPeriodDivision"))) {
            return badRequest("Missing parameter [dateStartPeriodDivision]");
        } else if (isEmpty(json.get("dateEndPeriodDivision"))) {
            return badRequest("Missing parameter [dateEndPeriodDivision]");
        } else if (isEmpty(json.get("idGenerationDivision"))) {
            return badRequest("Missing parameter [idGenerationDivision]");
        } else if (isEmpty(json.get("isDiscountRateGeneration"))) {
            return badRequest("Missing parameter [isDiscountRateGeneration]");
        } else if (isEmpty(json.get("ledger"))) {
            return badRequest("Missing parameter [ledger]");
        } else {

            tabInfos = Json.fromJson(json.get("infos"), AIndexInfo[].class);
            flatDoc = new FlatDocumentIndexes(Lists.newArrayList(tabInfos));
            idDocument = json.get("idDocument").textValue();
            thirdPartID = json.get("thirdPartID").textValue();
            buyerID = json.get("buyerID").textValue();
            parentTemplateID = json.get("parentTemplateID").textValue();

            ledger = Json.fromJson(json.get("ledger"), Ledger.class);
            currentIndex = Json.fromJson(json.get("currentIndex"), AIndexInfo.class);
            includeArticle = json.get("includeArticle").asBoolean();
            // The period bounds are epoch milliseconds. asLong turns text that is not a number
            // into 0, which Date reads as the epoch start.
            longStartPeriodDivisionLong = json.get("dateStartPeriodDivision").asLong();
            longEndPeriodDivisionLong = json.get("dateEndPeriodDivision").asLong();
            // asInt and asBoolean are lenient the same way: a value they cannot read gives 0 or
            // false.
            idGenerationDivision = json.get("idGenerationDivision").asInt();
            isDiscountRateGeneration = json.get("isDiscountRateGeneration").asBoolean();

            Date longStartPeriodDivision = new Date(longStartPeriodDivisionLong);
            Date longEndPeriodDivision = new Date(longEndPeriodDivisionLong);

            OBUser user = request.attrs().get(OBAttrs.USER);

            // The builder parameters are built without template parts, since only a label is asked
            // for.
            AEBuilderParams aeBuilderParams = this.accountEntryBuilderService.build(idDocument, flatDoc, buyerID, thirdPartID, parentTemplateID, null, user);

            // The label comes from the builder parameters plus the ledger, the current index, the
            // article flag, the period bounds, the division id and the discount-rate flag.
            String label = this.accountEntryBuilderService.getLabelFromFormat(aeBuilderParams, ledger, currentIndex, includeArticle, longStartPeriodDivision, longEndPeriodDivision, idGenerationDivision, isDiscountRateGeneration);

            // A null label gives 200 with an empty body.
            if (label != null) {
                return Action.ok(label);
            }

            return Action.ok("");
        }
    }

    @With(BasicAuthenticationAction.class)
    public Result autoApplyAnalyticalBreakDown(Http.Request request) {

        JsonNode json = request.body().asJson();
        AIndexInfo[] tabInfos;
        FlatDocumentIndexes flatDoc;
        String parentTemplateID;
        String buyerID;
        String thirdPartID;
        AccountEntryLine accountEntryLine;

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (isEmpty(json.get("infos"))) {
            return badRequest("Missing parameter [infos]");
        } else if (isEmpty(json.get("buyerID"))) {
            return badRequest("Missing parameter [buyerID]");
        } else if (isEmpty(json.get("thirdPartID"))) {
            return badRequest("Missing parameter [thirdPartID]");
        } else if (isEmpty(json.get("parentTemplateID"))) {
            return badRequest("Missing parameter [parentTemplateID]");
        } else if (isEmpty(json.get("accountEntryLine"))) {
            return badRequest("Missing parameter [accountEntryLine]");
        } else {

            tabInfos = Json.fromJson(json.get("infos"), AIndexInfo[].class);
            flatDoc = new FlatDocumentIndexes(Lists.newArrayList(tabInfos));

            accountEntryLine = Json.fromJson(json.get("accountEntryLine"), AccountEntryLine.class);

            // A JSON null line converts to null and is rejected with 400 before any builder work.
            if (accountEntryLine == null) {
                return badRequest("cannot ventilate null account entry line");
            }


            thirdPartID = json.get("thirdPartID").textValue();
            buyerID = json.get("buyerID").textValue();
            parentTemplateID = json.get("parentTemplateID").textValue();

            OBUser user = request.attrs().get(OBAttrs.USER);

            // No document id or template parts are given here. The builder gets only the indexes,
            // buyer, third part, parent template and user.
            AEBuilderParams aeBuilderParams = this.accountEntryBuilderService.build(null, flatDoc, buyerID, thirdPartID, parentTemplateID, null, user);

            // The call's return value, if any, is not used.
            this.accountEntryBuilderService.autoApplyAnalyticalBreakdown(aeBuilderParams, accountEntryLine);

            // The reply serialises the same line object that was handed to the service, so it
            // shows whatever the service set on it.
            return Action.ok(Json.toJson(accountEntryLine));
        }
    }

    @With(BasicAuthenticationAction.class)
    public Result getAccountAdditionalInformationID() {
        // Returns what the account service gives for the additional-information id, as JSON.
        return Action.ok(Json.toJson(accountService.getAccountAdditionalInformationID()));
    }


}
