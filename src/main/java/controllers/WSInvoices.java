/*
 * Serves authenticated HTTP endpoints for invoice documents: listing, counting and fetching them,
 * locking and unlocking them, saving template zone settings, and validating or saving a document.
 * Each handler runs behind BasicAuthenticationAction, which puts the caller in the request
 * attributes under OBAttrs.USER, and the handlers pass that user to the injected services. Reads
 * go through DocumentService and are rendered with Json.toJson. getDocument also resolves a
 * template through getFreshTemplateFromBean and wraps the bean in a PlayInvoiceDoc. valide is the
 * main write path: it copies the client payload onto the stored bean, picks success and fail
 * states, stores account entries, then sends outputs or saves the bean directly.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.document.builder.ExtractorZoneType;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.facade.bean.InvoiceWorkflowFacade;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.bean.DocumentInformation;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.bean.InvoiceValidationBean;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PageRight;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;
import com.drarotro.easycapture.core.services.General.AppService;
import com.drarotro.easycapture.core.services.accounting.AccountEntryService;
import com.drarotro.easycapture.core.services.accounting.AccountService;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.document.DocumentBeanService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.core.workflow.output.controllers.OutputController;
import com.drarotro.easycapture.observices.DocumentOutputService;
import com.drarotro.easycapture.observices.DocumentService;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.OBAttrs;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import models.invoice.PlayInvoiceDoc;

import org.bson.types.ObjectId;

import play.Logger;
import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * One instance serves every request, and each field is an injected service set once in the
 * constructor, so handlers keep all per-request data in locals.
 */
@Singleton
public class WSInvoices extends Controller {
	private final static Logger.ALogger logger = Logger.of(WSInvoices.class);

	private final InvoiceWorkflowFacade invoiceFacade;
	private final AppInformationDAO appInformationDAO;
	private final AccountEntryDAO accountEntryDAO;
	private final OutputController outputController;
	private final AppService injectAppService;
	private final TemplateLoader templateLoader;
	private final LogService logService;
	private final MessagesI18n messagesI18n;
	private final ThirdPartService thirdPartService;
	private final BuyerService buyerService;
	private final AccountService accountService;
	private final AssociatedTemplateService associatedTemplateService;
	private final DocumentService documentService;
	private final DocumentBeanService documentBeanService;
	private final AccountEntryService accountEntryService;
	private final DocumentOutputService documentOutputService;

	/**
	 * Guice supplies every dependency; the constructor only stores references, so the order of the
	 * assignments has no effect.
	 */
	@Inject
	public WSInvoices(AppInformationDAO appInformationDAO, LogService logService, InvoiceWorkflowFacade invoiceFacade, ThirdPartService thirdPartService,
					  BuyerService buyerService, AccountEntryDAO accountEntryDAO, TemplateLoader templateLoader,
					  AppService pAppService, OutputController pOutputController, MessagesI18n pMessagesI18n,
					  AccountService pAccountService, AssociatedTemplateService associatedTemplateService,
					  DocumentService pDocumentService, DocumentBeanService pDocumentBeanService,
					  AccountEntryService pAccountEntryService, DocumentOutputService documentOutputService) {
		this.logService = logService;
		this.buyerService = buyerService;
		this.thirdPartService = thirdPartService;
		this.appInformationDAO = appInformationDAO;
		this.invoiceFacade = invoiceFacade;
		this.accountEntryDAO = accountEntryDAO;
		injectAppService = pAppService;
		this.templateLoader = templateLoader;
		outputController = pOutputController;
		messagesI18n = pMessagesI18n;
		accountService = pAccountService;
		this.associatedTemplateService = associatedTemplateService;
		documentService = pDocumentService;
		accountEntryService = pAccountEntryService;
		documentBeanService = pDocumentBeanService;
		this.documentOutputService = documentOutputService;
	}

	/**
	 * limit and page arrive as strings and go through Integer.parseInt, so a non-numeric value
	 * throws NumberFormatException before any lookup is made.
	 */
	@With(BasicAuthenticationAction.class)
	public Result listFiltredDocuments(Http.Request request, String limit, String page, String buyer, String pDocumentType, String state, String source, String taskID) {
		// This is the only handler that reads the user as optional, so user may be null here; how
		// a null caller is treated is left to isAccessibleFrom.
		final  OBUser user = request.attrs().getOptional(OBAttrs.USER).orElse(null);
		final USER_DISPLAY userDisplay = USER_DISPLAY.getValueFromWS(source);

		if(userDisplay.isAccessibleFrom(user) == false) {
			// non authorization to access to a user different than the appelant
			return forbidden("You can not access to this document source : " + userDisplay);
		}

		// A null container from the service is the only failure signal, and it becomes a 500
		// below.
		DocumentInfoContainer res = documentService.getFilteredInvoiceDocs(user, Integer.parseInt(limit), Integer.parseInt(page), buyer, pDocumentType, state, userDisplay, taskID);

		if (res != null) {
			return Action.ok(Json.toJson(res));
		}
		return internalServerError("can't serve list of documents.");
	}

	@With(BasicAuthenticationAction.class)
	public Result listFiltredDocumentsToExport(Http.Request request, int limit, int page, String buyer, String pDocumentType) {

		// get rather than getOptional relies on the authentication action having stored a user.
		OBUser user = request.attrs().get(OBAttrs.USER);

		List<DocumentInformation> res = documentService.getDocumentToExport(user, limit, page, buyer, pDocumentType);

		if (res != null) {
			return Action.ok(Json.toJson(res));
		}
		return internalServerError("can't serve list of documents.");
	}

	@With(BasicAuthenticationAction.class)
	public Result countFiltredDocumentsToExport(Http.Request request, String buyer, String pDocumentType) {

		OBUser user = request.attrs().get(OBAttrs.USER);
		// The count is sent as a plain text number, not as JSON.
		long res = documentService.countDocumentToExport(user, buyer, pDocumentType);
		return Action.ok(String.valueOf(res));
	}


	@With(BasicAuthenticationAction.class)
	public Result getDocument(Http.Request request, String id) {
		OBUser user = request.attrs().get(OBAttrs.USER);

		// The bean comes from refreshBuyerAndThirdPart and then has output information filled for
		// this user, so the converted document carries both.
		DocumentBean bean = documentService.refreshBuyerAndThirdPart(id);
		outputController.fillOutputInformation(bean, user);
		PlayInvoiceDoc res = beanToPlayInvoiceDoc(bean);

		// A null here covers two cases: beanToPlayInvoiceDoc returns null both for a missing bean
		// and for a failed template lookup.
		if (res != null) {
			return Action.ok(Json.toJson(res));
		}
		return internalServerError("can't serve file of document " + id);

	}

	/**
	 * Expects a JSON body with user, optional force and forceReinterpret flags, and an idBeans
	 * array; action must be LOCK or UNLOCK.
	 */
	@With(BasicAuthenticationAction.class)
	public Result lockDocument(Http.Request request, String action) {
		JsonNode json = request.body().asJson();
		ObjectNode result = Json.newObject();
		ArrayList<String> idBeans = new ArrayList<>();
		String clientID;
		boolean force = false;
		boolean forceReinterpret = false;

		if (json == null) {
			return badRequest("Expecting Json data");
		}
		// An empty user string is rejected the same way as a missing one.
		if (json.get("user") == null || json.get("user").asText().equals("")) {
			return badRequest("Missing parameter [user]");
		}
		clientID = json.get("user").asText();

		//boolean to force unlock if is lock by another user
		if (json.get("force") == null || json.get("force").asBoolean()) {
			force = true;
		}
		// As with force, a missing key counts as true. Only an explicit false, or a value that
		// asBoolean reads as false such as the text "no", turns the flag off.
		if (json.get("forceReinterpret") == null || json.get("forceReinterpret").asBoolean()) {
			forceReinterpret = true;
		}

		JsonNode idBeansNode = json.get("idBeans");
		// An empty idBeans array passes this check. Both loops below then do nothing and the
		// response is SUCCESS.
		if (idBeansNode != null && idBeansNode.isArray()) {
			for (final JsonNode node : idBeansNode) {
				idBeans.add(node.asText());
			}
		} else {
			return badRequest("Missing parameter [idBeans]");
		}

		OBUser user = request.attrs().get(OBAttrs.USER);

		try {
			switch (action) {
				// Locking is checked for every id before any is taken. If one id is already
				// locked, the response is a 200 with status LOCK_FOUND and none of the ids are
				// locked.
				case "LOCK":
					for (String idBean : idBeans) {
						if (invoiceFacade.isLocked(idBean, clientID, user, forceReinterpret)) {
							result.put("status", "LOCK_FOUND");
							return Action.ok(result);
						}
					}
					for (String idBean : idBeans) {
						invoiceFacade.lockForUser(idBean, user, clientID, forceReinterpret);
					}
					break;

				// Every id is tried even after one fails, so some documents may end up unlocked
				// while the response is still a 403. A null bean or one that stays locked counts
				// as a failure.
				case "UNLOCK":
					boolean canUnlockAll = true;
					for (String idBean : idBeans) {
						DocumentBean bean = invoiceFacade.unlockForUser(idBean, clientID, force, user);
						if (bean == null || bean.isLocked()) {
							canUnlockAll = false;
						}
					}
					if (!canUnlockAll) {
						return Action.forbidden("Some documents can not be unlock : only locker can unlock a document.");
					}
					break;
				// An unknown action gives a 500, not a 400.
				default:
					return internalServerError("Action doesn't exist");
			}
		} catch (Exception e) {
			logger.error("Error on " + action + " documents", e);
			return internalServerError(e.getMessage());
		}

		result.put("status", "SUCCESS");
		return Action.ok(result);
	}

	/**
	 * Returns null for a null bean or when the template lookup throws, and attaches the latest
	 * account entry of the document.
	 */
	private PlayInvoiceDoc beanToPlayInvoiceDoc(DocumentBean bean) {
		if (bean != null) {
			ThirdPart thirdPart = bean.getThirdPart();
			Buyer buyer = bean.getBuyer();
			Template template;
			try {
				template = getFreshTemplateFromBean(bean, thirdPart, buyer);
			} catch (Exception e){
				logger.error("Cannot get template for bean", e);
				return null;
			}
			return new PlayInvoiceDoc(bean, thirdPart, buyer, template, accountEntryDAO.getLastFromDocumentBean(bean.getId()));
		}
		return null;
	}

	/**
	 * @param bean the bean
	 * @param thirdPart the thirdpart
	 * @param buyer the buyer
	 * @return the template for the bean, or null when the bean has no document type
	 */
	private Template getFreshTemplateFromBean(DocumentBean bean, ThirdPart thirdPart, Buyer buyer) {
		// Looks up the template in this order: the third party's template, then the buyer's
		// template, then the generic default for the document type. Each step runs only while
		// template is still null.
		Template template = null;
		if(bean.getDocumentType() != null){

			// A bean without a template id gets the generic template's parent id. This changes the
			// bean in memory only, because nothing here saves it.
			if(bean.getTemplateID() == null || bean.getTemplateID().isEmpty()){
				bean.setTemplateID(templateLoader.loadDefaultIndexesGenericTemplateByType(bean.getDocumentType()).getParentID());
			}

			// The third-party lookup runs only when the third party has an id.
			if(thirdPart != null && thirdPart.getId() != null){
				template = associatedTemplateService.loadIndexesByThirdPart(thirdPart, bean.getTemplateID());
			}
			if(template == null && buyer != null){
				template = associatedTemplateService.loadIndexesByBuyer(buyer, bean.getTemplateID());
			}
			if(template == null){
				template = templateLoader.loadDefaultIndexesGenericTemplateByType(bean.getDocumentType());
			}
		}
		return template;
	}

	@With(BasicAuthenticationAction.class)
	public Result validateZone(Http.Request request, String pThirdPartID, String index, String area, String searchZone,
							   String typeZone, String pTemplateID) throws Exception {

		logger.info(pThirdPartID + "-" + index + "-" + area + "-" + searchZone + "-" + typeZone);
		// valueOf throws IllegalArgumentException for an unknown zone name, and the method lets it
		// propagate.
		ExtractorZoneType zoneTypeSearch = ExtractorZoneType.valueOf(searchZone);
		OBUser user = request.attrs().get(OBAttrs.USER);
		templateLoader.SetIndexZoneParamsForIndex(pThirdPartID, pTemplateID, index, area, zoneTypeSearch, typeZone, user);

		// Echoes the parameters back as plain text once the zone settings have been stored.
		return ok(pThirdPartID + "-" + index + "-" + area + "-" + zoneTypeSearch + "-" + typeZone);
	}

	@With(BasicAuthenticationAction.class)
	public Result valide(Http.Request request, String id) {
		final JsonNode json = request.body().asJson();

		if (json == null) {
			return badRequest("Expecting Json data");
		}
		if (json.get("data") == null || json.get("data").toString().isEmpty()) {
			return badRequest("Missing parameter [data]");
		}

		if (json.get("validDocument") == null || json.get("validDocument").asText().isEmpty()) {
			return badRequest("Missing parameter [validDocument]");
		}

		logger.debug("Valide Document");
		// The data node is mapped onto InvoiceValidationBean. validDocument chooses between full
		// validation and a plain save.
		InvoiceValidationBean wsObject = Json.fromJson(json.get("data"), InvoiceValidationBean.class);

		if (wsObject == null) {
			return badRequest("Can't validate data");
		}

		// asBoolean gives true for a JSON true or the text "true", and false for anything else.
		boolean validDocument = json.get("validDocument").asBoolean();

		DocumentBean bean = documentService.getDocument(id);

		// With no indexes, infoDoc stays empty and the log message ends with ": ".
		String infoDoc = "";
		if(wsObject.getFlatDocumentIndexes() != null){
			infoDoc = Json.toJson(wsObject.getFlatDocumentIndexes()).toString();
		}

		OBUser user = request.attrs().get(OBAttrs.USER);

		// Both branches log with ACTION.VALIDATE; only the message key differs between validating
		// and saving.
		if(validDocument) {
			logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.validate") + ": " + infoDoc,
				Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, bean.getId(), user.getLogin()));
		} else {
			logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.save") + ": " + infoDoc,
					Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, bean.getId(), user.getLogin()));

		}

		// The client's locked objects replace the bean's entirely, and an absent list clears them.
		if(wsObject.getLockedObjects() != null) {
			bean.setLockedObjects(wsObject.getLockedObjects());
		} else {
			bean.setLockedObjects(null);
		}

		// Indexes are formatted before they are stored. When the payload has none, the bean keeps
		// its current indexes.
		if(wsObject.getFlatDocumentIndexes() != null){
			wsObject.getFlatDocumentIndexes().formatIndexes();
			bean.setFlatDocumentIndexes(wsObject.getFlatDocumentIndexes());
		}

		// With no template in the payload, the template id and document type are cleared. That
		// skips the duplicate check and makes the generic lookup below use a null type.
		if (wsObject.getTemplate() != null) {
			bean.setTemplateID(wsObject.getTemplate().getParentID());
			bean.setDocumentType(wsObject.getTemplate().getDocumentType());
		} else {
			bean.setTemplateID(null);
			bean.setDocumentType(null);
		}

		// DMS comments are applied only when a DMS output is configured and the comments are
		// non-empty. They create a WAITING DMS output, or are added to the existing one as waiting
		// comments.
		if(documentOutputService.outputExists(OutputType.DMS) && wsObject.getWaitingDmsComments() != null && !wsObject.getWaitingDmsComments().isEmpty()){
			if(bean.getDocumentOutputs().getDMSOutput() == null){
				bean.getDocumentOutputs().setOutput(new DocumentOutputDMS(DocumentOutput.STATE.WAITING, null, wsObject.getWaitingDmsComments()));
			} else {
				bean.getDocumentOutputs().setWaitingCommentToBeSent(wsObject.getWaitingDmsComments());
			}
		}

		if(bean.getTemplateID() != null) {
			documentBeanService.checkDuplicate(bean, wsObject.getTemplate());
		}

		// The third party and buyer are reloaded by id, so only their ids are taken from the
		// payload. A missing one clears the bean's value.
		ThirdPart selectedThirdPart = null;
		if (wsObject.getThirdPart() != null) {
			selectedThirdPart = thirdPartService.getThirdPartById(wsObject.getThirdPart().getId());
		}

		Buyer selectedBuyer = null;
		if (wsObject.getIdBuyer() != null) {
			selectedBuyer = buyerService.getBuyerByID(wsObject.getIdBuyer());
		}

		bean.setThirdPart(selectedThirdPart);
		bean.setBuyer(selectedBuyer);

		// This lookup tries only the buyer's template and then the generic default, with no
		// third-party step as in getFreshTemplateFromBean.
		Template template = associatedTemplateService.loadIndexesByBuyer(selectedBuyer, bean.getTemplateID());

		if (template == null) {
			template = templateLoader.loadDefaultIndexesGenericTemplateByType(bean.getDocumentType());
		}

		// Example: outputs exist after VIDEOCODAGE, the mode is not VIDEOCODAGE and accounting is
		// enabled, so success is VIDEOCODAGE_DONE and fail is WORKFLOW_DONE. The accounting branch
		// below may still change both.
		if (validDocument) {
			bean.setSaved(false);
			DocumentState successState = null;
			DocumentState failState = null;
			// send starts with the outputs configured to run after VIDEOCODAGE. The accounting
			// branches add the outputs configured to run after accounts entry.
			List<StandardOutput> send = appInformationDAO.getAppInformation().getStandardOutputFromUsage(AppInformation.OUTPUT.AFTER_VIDEOCODAGE);
			if (!send.isEmpty()) {
				failState = DocumentState.WORKFLOW_DONE;
				successState = DocumentState.VIDEOCODAGE_DONE;
				if (injectAppService.getApplicationMode().equals("VIDEOCODAGE") || (template != null && !template.getAccountingEnable())) {
					successState = DocumentState.DOCUMENT_FINAL;
				}
			} else if (template != null && !template.getAccountingEnable()) {
				failState = DocumentState.WORKFLOW_DONE;
				successState = DocumentState.DOCUMENT_FINAL;
			}

			if (template != null && template.getAccountingEnable()) {

				// One generated id is shared by every entry of this validation.
				String uniqueValidationID = ObjectId.get().toHexString();
				List<AccountEntry> validAccountEntries = wsObject.getValidAccountEntries();
				// Each entry is paired with new AccountEntry(a), built before cleanEntries and
				// setUniqueValidationID run on the entry.
				List<OBPairValue<AccountEntry, AccountEntry>> clonedList = validAccountEntries.stream().map(a -> new OBPairValue<>(a, new AccountEntry(a))).collect(Collectors.toList());

				validAccountEntries.forEach(a -> {
					a.cleanEntries();
					a.setUniqueValidationID(uniqueValidationID);
				});

				// Only entries that pass the buyer filter go on. Of those, the entries flagged
				// with a checksum modification form the modified set.
				validAccountEntries = accountEntryService.filterValidAccountEntry(validAccountEntries, selectedBuyer);
				final List<AccountEntry> modifiedAccountEntries = validAccountEntries.stream()
						.filter(AccountEntry::hasChecksumModification)
						.collect(Collectors.toList());

				if (!modifiedAccountEntries.isEmpty()) {

					// Entries are matched by identity (==), so an unmodified entry equal to a
					// modified one still stays in this list.
					final List<AccountEntry> unModifiedAccountEntries = validAccountEntries.stream()
							.filter(a -> modifiedAccountEntries.stream().noneMatch(aa -> aa == a))
							.collect(Collectors.toList());

					// ACCOUNTS_ENTRY is checked before ANALYTICALBREACKDOWN. A user with neither
					// right keeps the current state and only gets VIDEOCODAGE_DONE recorded.
					if (user.canAccessPage(PageRight.PAGE_RIGHT.ACCOUNTS_ENTRY)) {
						bean.getDocStatesManager().addDocState(user, DocumentState.ENTRY_DONE, wsObject.getValidationDuration());

						TemplateAccountEntry newTemplateAccountEntry = wsObject.getTemplateAccountEntry();

						// Unless the save flag is set, newTemplateAccountEntry stays as the client
						// sent it. It is used below to set the VAT account of each modified entry.
						if (wsObject.getSaveTemplateAccountEntry()) {
							newTemplateAccountEntry = accountService.changeTemplateAccountEntries(wsObject.getTemplateAccountEntry(), clonedList, selectedBuyer != null ? selectedBuyer.getId() : null, bean.getFlatDocumentIndexes(), bean.getDocumentType());

							// The selected third part keeps the template only when no modified entry carries a checksum
							if (selectedThirdPart != null && modifiedAccountEntries.stream().noneMatch(a -> a.getChecksum() != null)) {
								selectedThirdPart.keepTemplateAccountEntry(wsObject.getThirdPart().getTemplateAccountEntry());
								selectedThirdPart.addMissingTemplateAccountEntry(wsObject.getThirdPart().getTemplateAccountEntry());
								selectedThirdPart.replaceOrAddTemplateAccountEntry(newTemplateAccountEntry);
								selectedThirdPart.setDefaultTemplate(wsObject.getThirdPart().getDefaultAccountTemplate());
								thirdPartService.saveThirdPart(selectedThirdPart);
							}
						}

						// The current entries are deleted first, so the saves that follow replace
						// them rather than add to them. Unmodified entries are stored directly and
						// modified ones go through the service.
						accountEntryDAO.deleteCurrentAccountEntryByDocumentBean(bean.getId());

						for (final AccountEntry accountEntry : unModifiedAccountEntries) {
							accountEntryDAO.save(accountEntry);
						}

						for (final AccountEntry accountEntry : modifiedAccountEntries) {
							accountEntry.setVatAccountFromTemplateAccountEntries(newTemplateAccountEntry.getTemplateAEPartsByID(accountEntry.getTemplateAEPartID()));
							accountEntryService.saveAccountsEntries(user, accountEntry);
							logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.validate.account.entry"),
									Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, accountEntry.getDocumentBeanId(), user.getLogin()));
						}
						// Outputs configured for after accounts entry are added to send, and a
						// null list is skipped.
						List<StandardOutput> sendAfterEntry = appInformationDAO.getAppInformation().getStandardOutputFromUsage(AppInformation.OUTPUT.AFTER_ACCOUNTS_ENTRY);
						if (sendAfterEntry != null) {
							send.addAll(sendAfterEntry);
						}
						// A successful output moves the document to ENTRY_DONE; a failed one
						// leaves it at VIDEOCODAGE_DONE.
						failState = DocumentState.VIDEOCODAGE_DONE;
						successState = DocumentState.ENTRY_DONE;
					} else if (user.canAccessPage(PageRight.PAGE_RIGHT.ANALYTICALBREACKDOWN)) {

						// Stores the entries the same way as the ACCOUNTS_ENTRY branch: delete
						// first, then save.
						accountEntryDAO.deleteCurrentAccountEntryByDocumentBean(bean.getId());

						for (final AccountEntry accountEntry : unModifiedAccountEntries) {
							accountEntryDAO.save(accountEntry);
						}

						bean.getDocStatesManager().addDocState(user, DocumentState.ANALYTICAL_BREAKDOWN_DONE, wsObject.getValidationDuration());
						for (final AccountEntry accountEntry : modifiedAccountEntries) {
							accountEntryService.saveAccountsEntries(user, accountEntry);
							logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.document.validate.analytical_breakdown"),
									Log.ACTION.VALIDATE, Log.TOPIC.DOCUMENTS, accountEntry.getDocumentBeanId(), user.getLogin()));
						}

						List<StandardOutput> sendAfterEntry = appInformationDAO.getAppInformation().getStandardOutputFromUsage(AppInformation.OUTPUT.AFTER_ACCOUNTS_ENTRY);
						if (sendAfterEntry != null) {
							send.addAll(sendAfterEntry);
						}
						// Here success is ANALYTICAL_BREAKDOWN_DONE and failure falls back to
						// ENTRY_DONE.
						failState = DocumentState.ENTRY_DONE;
						successState = DocumentState.ANALYTICAL_BREAKDOWN_DONE;
					} else {
						// Success and fail are both the current state, so successState is non-null
						// and the outputs still run without moving the document.
						failState = bean.getState();
						successState = bean.getState();
						bean.getDocStatesManager().addDocState(user, DocumentState.VIDEOCODAGE_DONE, wsObject.getValidationDuration());
					}
				} else {
					// When nothing was modified but entries remain, success is ENTRY_DONE. An
					// empty list keeps the states chosen earlier.
					if(!validAccountEntries.isEmpty()) {
						failState = bean.getState();
						successState = DocumentState.ENTRY_DONE;
					}
				}
				// Records VIDEOCODAGE_DONE only when it is missing from the state history. A null
				// history skips this step.
				if (bean.getDocStatesManager().getDocStateStatus() != null
					&& bean.getDocStatesManager().getDocStateStatus().stream().noneMatch(d -> d.getState() == DocumentState.VIDEOCODAGE_DONE)) {
					bean.getDocStatesManager().addDocState(user, DocumentState.VIDEOCODAGE_DONE, wsObject.getValidationDuration());
				}
			} else {
				bean.getDocStatesManager().addDocState(user, DocumentState.VIDEOCODAGE_DONE, wsObject.getValidationDuration());
			}

			// The external DMS task is handled before the outputs are started.
			outputController.handleExternTaskValidation(user, bean, wsObject.getDmsTaskValidation());

			// Example: no outputs after VIDEOCODAGE, accounting enabled and no valid entries leave
			// successState null. The bean is then saved directly as VIDEOCODAGE_DONE and unlocked.
			if (successState != null) {
				documentOutputService.initOutput(bean, successState, failState, send);
				outputController.sendOutput(bean, user, false);
			} else {
				bean.setState(DocumentState.VIDEOCODAGE_DONE);
				bean.setLocked(false);
				documentService.save(bean);
			}


		} else {
			// On a plain save the saved flag is set only for WORKFLOW_DONE documents; in any other
			// state it is left as it was.
			if(bean.getState() == DocumentState.WORKFLOW_DONE){
				bean.setSaved(true);
			}

			documentService.save(bean);
		}

		// Each path that gets this far answers with the text OK, whatever branch was taken.
		return Action.ok("OK");
	}
}
