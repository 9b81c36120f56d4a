/*
 * Play singleton controller for administrative endpoints: server settings, session management,
 * database export, the single stored AppInformation record, licences, client unregistration,
 * output methods and loader progress. Each endpoint is guarded by CheckAction,
 * SimpleCheckAuthenticationAction or BasicAuthenticationAction, and the session and
 * standard-output endpoints take the authenticated OBUser from request attributes under
 * OBAttrs.USER. Sessions come from the clients registered in SharedVariables. Removing a session
 * unregisters the client and releases, through DocumentService, the document locks that user holds
 * on that console. Settings endpoints load, change and save the whole AppInformation record, and
 * changes to the standard output or licences also send a log entry through LogService.
 */
package controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.DataUtil;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.licence.LicencesInfoDAO;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.licence.ClientRegistred;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.ForbiddenCharProcess;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PageRight;
import com.drarotro.easycapture.core.model.users.Session;
import com.drarotro.easycapture.core.services.General.AppService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartTypeService;
import com.drarotro.easycapture.core.services.db.DbExportResult;
import com.drarotro.easycapture.core.services.db.DbService;
import com.drarotro.easycapture.core.services.document.DocumentTypeService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.core.workflow.output.controllers.OutputController;
import com.drarotro.easycapture.observices.DocumentService;
import com.typesafe.config.Config;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.CheckAction;
import controllers.authentication.OBAttrs;
import controllers.authentication.SimpleCheckAuthenticationAction;
import controllers.tools.StandardOutputSerializer;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.inject.Singleton;

import org.bson.types.ObjectId;

import play.Logger;
import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

@Singleton
public class WSCapture extends Controller {
	private final static Logger.ALogger logger = Logger.of(WSCapture.class);

	/**
	 * Play configuration, read here only for the app.version key.
	 */
	private final Config injectPlayConfiguration;
	/**
	 * Application configuration that supplies branding, the prior-file limitation and the decimal
	 * count.
	 */
	private final IOBConfiguration injectToolConfiguration;
	private final DbService dbService;
	private final MessagesI18n messagesI18n;
	private final LogService logService;
	private final LicencesInfoDAO licencesInfoDAO;
	private final AppInformationDAO appInformationDAO;

	private final OutputController outputController;
	private final AppService injectAppService;

	private final UserDAO userDAO;

	private final TemplateLoader templateLoader;
	private final DocumentTypeService documentTypeService;
	private final ThirdPartTypeService thirdPartTypeService;
	private final DocumentService documentService;

	@Inject
	public WSCapture(Config playConfiguration, IOBConfiguration toolConfiguration, DbService dbService, OutputController pOutputController,
					 MessagesI18n pMessagesI18n, LogService pLogService, LicencesInfoDAO pLicencesInfoDAO, AppInformationDAO pAppInformationDAO,
					 AppService pAppService, UserDAO pUserDAO, TemplateLoader templateLoader,
					 DocumentTypeService documentTypeService, ThirdPartTypeService thirdPartTypeService, DocumentService pDocumentService) {


		injectPlayConfiguration = playConfiguration;
		injectToolConfiguration = toolConfiguration;
		this.dbService = dbService;
		userDAO = pUserDAO;

		injectAppService = pAppService;
		outputController = pOutputController;
		appInformationDAO = pAppInformationDAO;
		licencesInfoDAO = pLicencesInfoDAO;
		logService = pLogService;
		messagesI18n = pMessagesI18n;
		this.templateLoader = templateLoader;
		this.documentTypeService = documentTypeService;
		this.thirdPartTypeService = thirdPartTypeService;
		documentService = pDocumentService;
	}

	/**
	 *  Get server information
	 *
	 * @return 	Ok with version, branding, prior file limitation and number of decimals
	 */
	@With(CheckAction.class)
	public Result getInfoServer() {
		// PriorFileLimitation falls back to -1 and NbDecimal to 2 when their keys are absent,
		// while Version is read with Config.getString, which throws for a missing key.
		HashMap<String, Object> serverInfos = new HashMap<>();
		serverInfos.put("Version", injectPlayConfiguration.getString("app.version"));
		serverInfos.put("Branding", injectToolConfiguration.getString("app.application.branding"));
		serverInfos.put("PriorFileLimitation", injectToolConfiguration.getInt("tools.application.priorFile.limitation", -1));
		serverInfos.put("NbDecimal", injectToolConfiguration.getInt("app.number.nbDecimal", 2));

		return ok(Json.toJson(serverInfos));
	}

	/**
	 * 	obtain the list of sessions
	 * @return JSON representation of the list of sessions
	 */
	@With(SimpleCheckAuthenticationAction.class)
	public Result getSessions(Http.Request request) {
		OBUser userSession = request.attrs().get(OBAttrs.USER);
		// Only a user holding the MANAGE_SESSION page right may list sessions; a missing user or
		// one without the right gets 401.
		if(userSession != null && userSession.canAccessPage(PageRight.PAGE_RIGHT.MANAGE_SESSION))
		{
			List<ClientRegistred> clientRegistreds = SharedVariables.getClientsRegistered();
			if (clientRegistreds != null) {
				List<Session> resultList = new ArrayList<Session>();
				// Each registered client id is decrypted back to a user, and clients whose id
				// yields no user are left out of the list.
				clientRegistreds.forEach((c) -> {
					OBUser user = SharedVariables.getInstance().decryptClientID(c.getID());
					if (user != null)
						resultList.add(new Session(user.getLogin(), c.getRegisterDate(), c.getConsoleID()));
				});
				// An empty result, whether no clients are registered or none decrypt to a user, is
				// reported as 500 "No sessions" rather than as an empty array.
				if (resultList.size() > 0)
					return ok(Json.toJson(resultList));
			}
			return internalServerError("No sessions");
		}
		return unauthorized();
	}

	/**
	 * 	Permit to delete a session
	 * @return OK if succeed, else internalServerError
     */
	@With(SimpleCheckAuthenticationAction.class)
	public Result removeSession(Http.Request request) {
		OBUser userSession = request.attrs().get(OBAttrs.USER);
		if(userSession != null && userSession.canAccessPage(PageRight.PAGE_RIGHT.MANAGE_SESSION))
		{
			JsonNode json = request.body().asJson();
			if(json == null) {
				return badRequest("Expecting Json data");
			}
			if(json.get("session") != null && !json.get("session").toString().equals("")) {
				Session session = Json.fromJson(json.get("session"), Session.class);
				if(session != null && SharedVariables.getClientsRegistered() != null) {
					int indexFound = -1;
					String userConcerned = null;
					// A client matches when the decrypted login, the registration time in
					// milliseconds and the console id all equal those of the posted session. The
					// loop does not stop at a match, so indexFound and userConcerned hold the last
					// match.
					for(ClientRegistred c : SharedVariables.getClientsRegistered()) {
						OBUser user = SharedVariables.getInstance().decryptClientID(c.getID());
						if(user != null
								&& user.getLogin().equals(session.getLogin())
								&& c.getRegisterDate().getTimeInMillis() == session.getRegisterDate().getTimeInMillis()
								&& c.getConsoleID().equals(session.getConsoleID())) {
							indexFound = SharedVariables.getClientsRegistered().indexOf(c);
							userConcerned = user.getLogin();
						}
					}
					// The client is unregistered by its stored id, and the user's locks are
					// released only when that client has a non-empty console id.
					if(indexFound >= 0) {
						ClientRegistred client = SharedVariables.getClientsRegistered().get(indexFound);
						SharedVariables.getInstance().unregistredClient(client.getID());
						if(userConcerned != null && client.getConsoleID() != null && !client.getConsoleID().isEmpty())
							documentService.unlockFromUser(userConcerned, client.getConsoleID());
					}

					// This reply is sent even when no client matched, so a 200 does not prove that
					// a session was removed.
					return ok("session terminate");
				}
				// Reached when the session node does not map to a Session or when SharedVariables
				// holds no client list.
				return internalServerError("Cannot get specified session");
			}
			return badRequest("Missing parameter [session]");
		}
		return unauthorized();
	}

	/**
	 * Trigger a DB export.
	 *
	 * @param request
	 * @return
	 * @throws OBAlreadyProcessingException
	 * @throws ParseException
	 */
	@With(BasicAuthenticationAction.class)
	public Result exportDb(Http.Request request) throws OBAlreadyProcessingException, ParseException {
		JsonNode json = request.body().asJson();


		if (json == null) {
			return badRequest("Expecting Json data");
		}
		// Absent fields keep these defaults: an empty export folder and buyer id, false for all
		// three archive flags, and null for both cut-off dates.
		String exportFolder = "";
		String buyerID = "";
		boolean archiveLogs = false;
		boolean archiveBundles = false;
		boolean archiveDocs = false;
		GregorianCalendar docsDateTo = null;
		GregorianCalendar bundlesDateTo = null;

		if(json.get("exportFolder") != null) {
			exportFolder = json.get("exportFolder").asText("");
		}

		if(json.get("archiveLogs") != null) {
			archiveLogs = json.get("archiveLogs").asBoolean(false);
		}

		if(json.get("archiveBundles") != null) {
			archiveBundles = json.get("archiveBundles").asBoolean(false);
		}

		if(json.get("archiveDocs") != null) {
			archiveDocs = json.get("archiveDocs").asBoolean(false);
		}

		if(json.get("buyer") != null) {
			buyerID = json.get("buyer").asText("");
		}

		if(json.get("docsDateTo") != null) {
			String sDate = json.get("docsDateTo").asText("");
			// Neither date parsing nor launchExportDB is wrapped in a try here, so a
			// ParseException or OBAlreadyProcessingException leaves the action for Play to handle.
			docsDateTo = DataUtil.parseJsonDateParameter(sDate);
		}

		if(json.get("bundlesDateTo") != null) {
			String sDate = json.get("bundlesDateTo").asText("");
			bundlesDateTo = DataUtil.parseJsonDateParameter(sDate);
		}

		// The export is only started here, and the 200 carries no result; callers poll
		// getExportDbStatus, which serializes dbService.getDbExportResult.
		dbService.launchExportDB(new DbExportResult(exportFolder, archiveLogs, archiveBundles, archiveDocs, docsDateTo, bundlesDateTo, buyerID));
		return ok();
	}

	/**
	 * get DB export status
	 * @return DbExportResult object
	 */
	@With(BasicAuthenticationAction.class)
	public Result getExportDbStatus() {
		return ok(Json.toJson(dbService.getDbExportResult()));
	}

	/**
	 * get ForbiddenCharProcess object
	 * @return ForbiddenCharProcess technical object
     */
	@With(BasicAuthenticationAction.class)
	public Result getForbiddenCharProcess() {
		AppInformation appInformation = appInformationDAO.getAppInformation();
		// Only the forbidden-character settings of the stored AppInformation record are returned,
		// not the whole record.
		return ok(Json.toJson(appInformation.getForbiddenCharProcess()));
	}

	/**
	 * set ForbiddenCharProcess object
     * @param request http request
	 * @return OK
     */
	@With(BasicAuthenticationAction.class)
	public Result setForbiddenCharProcess(Http.Request request) {
		JsonNode json = request.body().asJson();
		if((json != null) && (json.get("forbiddenCharProcess") != null)) {
			// Parse json object
			ForbiddenCharProcess output = Json.fromJson(json.get("forbiddenCharProcess"), ForbiddenCharProcess.class);
			if (output != null) {
				// The stored record is loaded, only its forbidden-character settings are replaced,
				// and the whole record is saved, so its other fields keep their stored values.
				AppInformation appInformation = appInformationDAO.getAppInformation();
				appInformation.setForbiddenCharProcess(output);
				appInformationDAO.save(appInformation);
				return ok("OK");
			} else {
				// The error text echoes the whole request body back to the caller.
				return internalServerError("Malformed JSON: " + request.body().asJson().toString());
			}
		}

		return badRequest("bad parameter [forbiddenCharProcess]");

	}

	/**
	 * get StandardOutout object
	 * @return ok
     */
	@With(CheckAction.class)
	public Result getStandardOutput() throws JsonProcessingException {
		AppInformation appInformation = appInformationDAO.getAppInformation();
		// The output is written with StandardOutputSerializer's mapper instead of Json.toJson, so
		// that serializer's settings shape the JSON.
		return ok(StandardOutputSerializer.getSerializer().writeValueAsString( appInformation.getStandardOutput()));
	}

	/**
	 * set StandardOutout object
     * @return ok
     */
	@With(BasicAuthenticationAction.class)
	public Result setStandardOutput(Http.Request request) throws IOException {
		JsonNode json = request.body().asJson();
		if ((json != null) && (json.get("output") != null)) {
			// Parse json object
			ArrayList<StandardOutput> output = (ArrayList<StandardOutput>) new ObjectMapper().readValue(json.get("output").toString(), new TypeReference<List<StandardOutput>>() {});
			if (output != null) {
				AppInformation appInformation = appInformationDAO.getAppInformation();
				appInformation.setStandardOutput(output);
				appInformationDAO.save(appInformation);
				// After the save, a log entry of action UPDATE and topic APPLICATION is sent with
				// an empty target, credited to the authenticated user's login.
				OBUser userAction = request.attrs().get(OBAttrs.USER);
				logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.change.standard.input"),
						Log.ACTION.UPDATE,
						Log.TOPIC.APPLICATION,
						"",
						userAction.getLogin()));
				return ok("OK");
			} else {
				return internalServerError("Malformed JSON: " + request.body().asJson().toString());
			}
		}
		return badRequest("bad parameter [output]");
	}

	@With(BasicAuthenticationAction.class)
	public Result getAppInformation() throws IOException {
		AppInformation appInformation = appInformationDAO.getAppInformation();
		if(appInformation != null)
			return ok(Json.toJson(appInformation));
		return internalServerError();
	}

	@With(BasicAuthenticationAction.class)
	public Result editAppInformation(Http.Request request) throws IOException {
		JsonNode json = request.body().asJson();
		if ((json == null) || (json.get("appInformation") == null)) {
			return badRequest("bad parameter [appInformation]");
		}
		// The posted object replaces the stored record entirely through save; if it maps to null,
		// nothing is saved but the reply is still 200.
		AppInformation appInfo = Json.fromJson(json.get("appInformation"), AppInformation.class);
		if(appInfo != null) {
			appInformationDAO.save(appInfo);
		}
		return ok();
	}

	/**
	 * get application mode
	 *
	 * @return Mode ( APPLICATION || TEMPLATE )
	 */
	@With(CheckAction.class)
	public Result getApplicationMode() {
		String mode = injectAppService.getApplicationMode();

		if(mode != null)
			return ok(Json.toJson(mode));

		return internalServerError("can't get application mode");
	}

	/**
	 * Get the Licences informations for the current Thrader
	 * @return
	 * @throws Exception
	 */

	@With(BasicAuthenticationAction.class)
	public Result getLicenceInfos() throws Exception {
		// A missing licence record gives 200 with an empty body, whereas getAppInformation answers
		// 500 when its record is missing.
		LicencesInfo licencesInfo = licencesInfoDAO.getLicencesInfo();

		if(licencesInfo != null)
		{
			JsonNode node = Json.toJson(licencesInfo);
			return ok(node);
		}
		return ok("");
	}

	/**
	 * Add Licences for the current Thrader with an activation key
	 * @return
	 */
	@With(CheckAction.class)
	public Result editLicence(Http.Request request) {
		logger.debug("Edit license");
		LicenceInfo wsObject = Json.fromJson(request.body().asJson(),LicenceInfo.class);
		// The acting user is resolved from the UserID header through getUser, not from request
		// attributes, so without that header the log entry carries an empty login.
		OBUser user = getUser(request.getHeaders());

		try {
			// A valid licence gets 200 "OK" whether or not editLicence returns true, but the log
			// entry, which includes the activation key, is sent only when it does.
			if(wsObject != null && wsObject.checkIsValid()) {
				if(licencesInfoDAO.editLicence(wsObject)) {
					String activationKey = "";
					if(wsObject.getActivationKey()!= null) {
						activationKey = wsObject.getActivationKey();
					}


					String userString = "";
					if(user != null && user.getLogin() != null)
						userString = user.getLogin();
					logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.licence.add") + " " + activationKey,
							Log.ACTION.ADD,
							Log.TOPIC.LICENCES,
							"APPLICATION",
							userString));
				}
				return ok("OK");
			} else {
				return internalServerError("Malformed JSON: " + request.body().asJson().toString());
			}
		} catch (DaoDatabaseException e) {
			// Database failures from editLicence become a 500 whose text includes the exception
			// message.
			logger.error("Insertion BDD error", e);
			return internalServerError("Insertion BDD error : " + e.getMessage());
		}
	}

	private OBUser getUser(Http.Headers pHeaders) {
		OBUser user = null;
		// Returns null when the UserID header is missing or empty, and otherwise whatever the DAO
		// returns for that id.
		String userID = pHeaders.get("UserID").orElse("");

		if (!userID.isEmpty()) {
			user = userDAO.getUserByID(userID);
		}
		return user;
	}


	/**
	 * Unregister the current client
	 *
	 * @param  request
	 * @return Ok("OK")
	 */
	@With(CheckAction.class)
	public Result unRegisterClient(Http.Request request) {
		if (request.hasHeader("clientID")) {
			String clientID = request.header("clientID").orElse(null);
			// Succeeds only when the clientID header is present and non-empty and SharedVariables
			// confirms the client was unregistered; every other case gets 500.
			if (clientID != null && !clientID.isEmpty() && SharedVariables.getInstance().unregistredClient(clientID)) {
				return ok("OK");
			}
		}

		return internalServerError("Can't delete clientID: ");
	}

	/**
	 * get all activated output methods
	 *
	 * @return Ok : list of activated output methods
	 */
	@With(CheckAction.class)
	public Result getOutputMethod() {
		List<String> output = outputController.getOutputMethods();

		// A null or empty list of output methods is treated as a failure and answered with 500.
		if(output != null && !output.isEmpty())
			return ok(Json.toJson(output));
		return internalServerError("can't get output methods");
	}

	/**
	 * get Machine ID
	 *
	 * @return non-null and non-empty machine ID
     */
	@With(CheckAction.class)
	public Result getMachineID() {
		String machineId = DataUtil.getMachineID();
		// A null or empty machine id is answered with 500 and an empty body.
		if(machineId != null && !machineId.isEmpty()) {
			return ok(machineId);
		}
		return internalServerError("");
	}

	/**
	 * get ObjectID
	 *
	 * @return return an ObjectID (MongoDB)
	 */
	@With(BasicAuthenticationAction.class)
	public Result getObjectID() {
		// A fresh MongoDB ObjectId is generated in memory and returned as its hex string; nothing
		// is stored.
		return ok(ObjectId.get().toString());
	}

	/**
	 * check whether validation is possible
	 *
	 * @return OK or KO
     */
	@With(BasicAuthenticationAction.class)
	public Result canValidate() {
		// Always answers 200; the result is in the body, "OK" when the output controller allows
		// validation and "KO" otherwise.
		if(outputController.canValidate())
			return ok("OK");
		return ok("KO");
	}

	/**
	 * Get the State of a progression indicator
	 *
	 * @param pIndicator TEMPLATE, DOCUMENT_TYPE or THIRDPART_TYPE
	 * @return
     */
	@With(BasicAuthenticationAction.class)
	public Result getProgressionState(String pIndicator) {
		// Indicator names are compared exactly and case-sensitively, and any other value,
		// including null, gives 500.
		if(pIndicator == null) {
			return internalServerError();
		} else if (pIndicator.equals("TEMPLATE")){
			return ok(Json.toJson(templateLoader.getProgressionIndicator()));
		} else if (pIndicator.equals("DOCUMENT_TYPE")){
			return ok(Json.toJson(documentTypeService.getProgressionIndicator()));
		} else if (pIndicator.equals("THIRDPART_TYPE")){
			return ok(Json.toJson(thirdPartTypeService.getProgressionIndicator()));
		}
		return internalServerError();
	}

	/**
	 * Force the reset of progression of an indicator
	 *
	 * @param pIndicator TEMPLATE, DOCUMENT_TYPE or THIRDPART_TYPE
	 * @return
     */
	@With(BasicAuthenticationAction.class)
	public Result forceResetProgression(String pIndicator) {
		// Unlike getProgressionState, an unknown indicator name still answers 200 with nothing
		// reset; only a null indicator gives 500.
		if(pIndicator == null) {
			return internalServerError();
		} else if (pIndicator.equals("TEMPLATE")){
			templateLoader.forceProgressionToReset();
		} else if (pIndicator.equals("DOCUMENT_TYPE")){
			documentTypeService.forceProgressionToReset();
		} else if (pIndicator.equals("THIRDPART_TYPE")){
			thirdPartTypeService.forceProgressionToReset();
		}
		return ok();
	}
}
