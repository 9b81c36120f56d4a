/*
 * Exposes HTTP endpoints for signing users in, managing user and group records, and reading or
 * toggling two application-wide switches. Sign-in and flag-reading endpoints run behind
 * CheckAction. Listing, editing and deleting run behind BasicAuthenticationAction, and those that
 * write read the acting user from the request attributes under OBAttrs.USER to name the author of
 * each audit log. Writes go through the injected DAOs, and each change is followed by a LogService
 * entry carrying a localized message from MessagesI18n. Group membership is stored on each user,
 * so group edits and deletions walk the group's members and save every user they change.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.OBContext;
import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.user.GroupDAO;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.logs.Log.ACTION;
import com.drarotro.easycapture.core.model.logs.Log.TOPIC;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.Group;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PageRight;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.user.UserService;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.CheckAction;
import controllers.authentication.OBAttrs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

public class WSUsers extends Controller {	

	/**
	 * Collaborators injected through the constructor and assigned once; the controller holds no
	 * other state between requests.
	 */
	private final UserDAO 		userDAO;
	private final GroupDAO 		groupDAO;
	private final UserService 	userService;
	private final DMSConfigDAO 	dmsConfigDAO;
	private final AppInformationDAO appInformationDAO;
	private final IDMSService	dmsService;
	private final LogService	logService;
    private final MessagesI18n messagesI18n;

	/**
	 * Guice supplies every collaborator; the parameter order differs from the field order, so each
	 * one is assigned by name.
	 */
	@Inject
	public WSUsers(DMSConfigDAO dmsConfigDAO, UserDAO userDAO, GroupDAO groupDAO, UserService userService, AppInformationDAO appInformationDAO, IDMSService dmsService, LogService logService, MessagesI18n pMessagesI18n) {
		this.userDAO = userDAO;
		this.groupDAO = groupDAO;
		this.userService = userService;
		this.dmsConfigDAO = dmsConfigDAO;
		this.dmsService = dmsService;
		this.logService = logService;
		this.appInformationDAO = appInformationDAO;
		this.messagesI18n = pMessagesI18n;
	}

	/**
	 * Returns the authenticated OBUser as JSON. A null or empty login, or a null password, is
	 * rejected with 400 before any lookup, while an empty password still reaches
	 * checkUserAuthentication; a null result from that check answers 500 and names the login.
	 */
	public @With(CheckAction.class)Result getUser(String pLogin, String pMdp){
		if(pLogin != null &&  !pLogin.isEmpty() && pMdp != null) {
			OBUser aUser = this.userService.checkUserAuthentication(pLogin, pMdp);
			if(aUser != null) {
				return ok(Json.toJson(aUser));
			}else {
				return internalServerError("Impossible to get OBUser: "+pLogin);
			}
		}else {
			return badRequest("Bad Login or Password");
		}
	}

	/**
	 * Authenticates the same way as getUser, but answers with a plain-text ID that the
	 * SharedVariables singleton gives for that user under OBContext.UNIQUE_ID, not with the user
	 * itself; a null ID answers 500.
	 */
	public @With(CheckAction.class)Result login(String pLogin, String pMdp) {
		if(pLogin != null &&  !pLogin.isEmpty() && pMdp != null) {
			OBUser aUser = this.userService.checkUserAuthentication(pLogin, pMdp);
			if(aUser != null) {
				String generatedID = SharedVariables.getInstance().getGeneratedID(aUser, OBContext.UNIQUE_ID);

				if(generatedID != null){
					return ok(generatedID);
				}else {
					return internalServerError("Can't generated clientID");
				}

			}else {
				return internalServerError("Impossible to get OBUser: "+pLogin);
			}
		}else {
			return badRequest("Bad Login or Password");
		}
	}

	
	public @With(BasicAuthenticationAction.class)Result getUsers(){
		return ok(Json.toJson(this.userDAO.getUsers()));
	}
	
	public @With(BasicAuthenticationAction.class)Result getUserByID(String userID){
		return ok(Json.toJson(this.userDAO.getUserByID(userID)));
	}

	/**
	 * Lists the user type names a client may pick: CaptureUser always, and DMSUser only when a DMS
	 * configuration is stored and a connection check succeeds.
	 */
	public @With(BasicAuthenticationAction.class)Result getUserTypes() {
		DMSConfig dmsConfig = this.dmsConfigDAO.getDMSConfig();
		List<String> types = new ArrayList<String>();
		types.add(CaptureUser.class.getSimpleName());
		// The service is initialized with the stored config before checkConnexion so the check
		// runs against the current settings; when the config is null, the short-circuit below
		// keeps checkConnexion from being called.
		this.dmsService.initDMSConfig(dmsConfig);
		if(dmsConfig != null && this.dmsService.checkConnexion()){
			types.add(DMSUser.class.getSimpleName());
		}
		return ok(Json.toJson(types));
	}

	public @With(BasicAuthenticationAction.class)Result getPages() {
		// Serializes every PAGE_RIGHT constant, giving clients the full list of pages that rights
		// can cover.
		return ok(Json.toJson(PageRight.PAGE_RIGHT.values()));
	}
	
	/**
	 * Service to get user groups
	 * @return All groups in database
	 */
	public @With(BasicAuthenticationAction.class)Result getGroups(){
		return ok(Json.toJson(this.groupDAO.getGroups()));
	}
	
	/**
	 * Service to modify a group
	 * @param request Request to retrieve group JSON
	 * @return If group not null: 200, else: 500
	 */
	public @With(BasicAuthenticationAction.class)Result editGroup(Http.Request request) {
		// Expects a body shaped like {"group": {...}, "users": [userId, ...]}, where users is the
		// complete wanted membership of the group.
		JsonNode json = request.body().asJson();
		OBUser user = request.attrs().get(OBAttrs.USER);

		if(json != null && !json.toString().isEmpty()) {
			Group group = Json.fromJson(json.get("group"), Group.class);
			final String[] usersParameters = Json.fromJson(json.get("users"), String[].class);
			List<String> users = new ArrayList<String>();
			if (usersParameters != null) {
				for(String userId : usersParameters){
					users.add(userId);
				}
			}
			if(group != null) {
				// Decided before save, so a group arriving without an ID counts as an addition;
				// the log entry and the response read the ID after save.
				boolean addAction = (group.getId() == null || group.getId().isEmpty());
				this.groupDAO.save(group);
				if(addAction) {
					this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.group.add"),ACTION.ADD,TOPIC.GROUPS,group.getId(),user.getLogin()));
				}else {
					this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.group.update"),ACTION.UPDATE,TOPIC.GROUPS,group.getId(),user.getLogin()));
				}
				// Syncs stored members against the requested list. Example: users [a, b] with
				// current members a and c: c loses the group and is logged, a gets a fresh copy
				// and leaves the list, then b is fetched and gains the group.
				Iterable<OBUser> userList = this.userDAO.getUsersInGroup(group.getId());
				if(userList != null) {
					for(OBUser userl : userList) {
						if(!users.stream().anyMatch(u -> u.equals(userl.getId()))) {
							userl.removeGroupById(group.getId());
							this.userDAO.save(userl);
							this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.remove.user.from.group")+" " + group.getName(),ACTION.UPDATE,TOPIC.USERS,userl.getId(),user.getLogin()));
						}else {
							// Removing and re-adding replaces the member's embedded copy with the
							// edited group so changed fields reach it; dropping the ID from users
							// leaves only newcomers for the loop below.
							userl.removeGroupById(group.getId());
							userl.addGroup(group);
							users.remove(userl.getId());
							this.userDAO.save(userl);
						}
					}

					// IDs still in the list belong to users not yet in the group; IDs that
					// getUserByID returns null for are skipped without a log.
					for(String userId : users) {
						OBUser nUser = this.userDAO.getUserByID(userId);
						if(nUser != null) {
							nUser.addGroup(group);
							this.userDAO.save(nUser);
							this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.add.group.to.user")+" " + group.getName(),ACTION.UPDATE,TOPIC.USERS,nUser.getId(),user.getLogin()));
						}
					}
				}
				return ok(group.getId());
			}
		}
		// Reached for a null or empty body or a group that deserializes to null; the raw JSON is
		// echoed in the message.
		return internalServerError("BAD JSON : "+json);
	}

	/**
	 * Service to remove a group
	 * @param id ID of group to delete
	 * @return If id not empty: 200, else: 500
	 */
	public @With(BasicAuthenticationAction.class)Result deleteGroup(Http.Request request, String id) {
		OBUser user = request.attrs().get(OBAttrs.USER);
		if(id != null && !id.isEmpty()){
			Group group = null;
			// The group record is removed and logged before its members are fetched, so members
			// are found through their own stored copies of the group.
			this.groupDAO.remove(id);
			this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.group.delete"),ACTION.DELETE,TOPIC.GROUPS,id,user.getLogin()));
			Iterable<OBUser> userList = this.userDAO.getUsersInGroup(id);
			if(userList == null) {
				// A null member list still answers 200, with a different text from the path that
				// walks the members.
				return ok("OK Without OBUser");
			}
			for(OBUser userl : userList) {
				// The group name used in member logs comes from the first member whose group list
				// holds this ID, because the stored group record is already gone.
				if(group == null) {
					List<Group> filteredGroup = userl.getGroups().stream()
							.filter(uG -> uG.getId().equals(id))
							.collect(Collectors.toList());
					if(!filteredGroup.isEmpty()) {
						group = filteredGroup.get(0);
					}
				}
				// Until such a copy is found, members are neither saved nor logged; once found,
				// each later member has every group with this ID filtered out.
				if(group != null) {
					List<Group> groupUser = userl.getGroups().stream()
							.filter(e -> !e.getId().equals(id))
							.collect(Collectors.toList());
					userl.setGroups(groupUser);
					this.userDAO.save(userl);
					this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.remove.user.from.group")+" " + group.getName(),ACTION.UPDATE,TOPIC.USERS,userl.getId(),user.getLogin()));
				}
			}
			return ok("OK With OBUser");
		}else{
			return internalServerError("Bad id : "+id);
		}
	}
	
	/**
	 * Service to add/edit a user
	 * @param request Request to retrieve user data in JSON
	 * @return If user saved: 200, if parameters missing: 400, else: 500
	 */
	public @With(BasicAuthenticationAction.class)Result editUser(Http.Request request) {

		JsonNode json = request.body().asJson();
		if(json == null) {
			// Checks run in order (no JSON body, then no user node, then no changePassword node),
			// each answering 400.
			return badRequest("Expecting Json data");
		}else if(json.get("user") == null || json.get("user").toString().equals("")) {
			return badRequest("Missing parameter [user]");
		}else if (json.get("changePassword") == null || json.get("changePassword").toString().equals("")) {
			return badRequest("Missing parameter [changePassword]");
		}else {
			OBUser user = Json.fromJson(json.get("user"), OBUser.class);
			// asBoolean reads a JSON true as true, so a false or unreadable flag leaves the
			// password exactly as deserialized from the payload.
			boolean changePassword = json.get("changePassword").asBoolean();
			OBUser userAction = request.attrs().get(OBAttrs.USER);
			if(user != null) {
				if(changePassword) {
					// The password sent in the payload is passed back through changePassword on
					// the same user; this is the only place the endpoint alters it before saving.
					user.changePassword(user.getPassword());
				}
				// Same rule as for groups: a missing or empty ID before save marks an addition,
				// and the log reads the ID after save.
				boolean addAction = (user.getId() == null || user.getId().isEmpty());
				this.userDAO.save(user);
				if(addAction) {
					this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.user.add"),ACTION.ADD,TOPIC.USERS,user.getId(),userAction.getLogin()));
				}else {
					this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.user.update"),ACTION.UPDATE,TOPIC.USERS,user.getId(),userAction.getLogin()));
				}
				return ok(Json.toJson(user));
			}
		}
		// Only reached when the user node deserializes to null.
		return internalServerError("");
	}
	
	/**
	 * Service to remove a user
	 * @param pUserID ID of user to delete
	 * @return If ID not empty: 200, else: 500
	 */
	public @With(BasicAuthenticationAction.class)Result deleteUser(Http.Request request, String pUserID) {
		// Any non-empty ID is passed to deleteUser and logged, then answered 200, whether or not
		// such a user existed.
		if(pUserID != null && !pUserID.isEmpty()) {
			OBUser user = request.attrs().get(OBAttrs.USER);
			this.userDAO.deleteUser(pUserID);
			this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.user.delete"),ACTION.DELETE,TOPIC.USERS,pUserID,user.getLogin()));
			return ok("OK");
		}else {
			return internalServerError("Can't delete clientID: "+pUserID);
		}
	}

	/**
	 * Reports the authentication switch as ACTIVATE or DEACTIVATE, the same words
	 * setAuthentification accepts; the AppInformation record is read fresh on each call.
	 */
	public @With(CheckAction.class)Result checkAuthentificationActivated() {
		AppInformation appInformation = this.appInformationDAO.getAppInformation();
		if(appInformation.getCheckAuthentification()) {
			return ok("ACTIVATE");
		}else {
			return ok("DEACTIVATE");
		}
	}

	/**
	 * Same pattern as checkAuthentificationActivated, for the keep-connection switch.
	 */
	public @With(CheckAction.class)Result checkKeepConnexionActivated() {
		AppInformation appInformation = this.appInformationDAO.getAppInformation();
		if(appInformation.getEnableKeepConnexion()) {
			return ok("ACTIVATE");
		}else {
			return ok("DEACTIVATE");
		}
	}

	public @With(BasicAuthenticationAction.class)Result setAuthentification(Http.Request request) {
		JsonNode json = request.body().asJson();
		// path yields a missing node instead of null, whose textValue is null, so an absent or
		// non-text state falls to the 500 branch.
		final String pState = json == null ? null : json.path("state").textValue();
		if(pState != null) {
			OBUser user = request.attrs().get(OBAttrs.USER);
			AppInformation appInformation = this.appInformationDAO.getAppInformation();
			// Any text other than ACTIVATE turns the switch off: state "off" stores false and logs
			// the deactivation message.
			appInformation.setCheckAuthentification(pState.equals("ACTIVATE"));
			this.appInformationDAO.save(appInformation);
			if(pState.equals("ACTIVATE")) {
				this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.authentication.activated"),ACTION.UPDATE,TOPIC.APPLICATION,"",user.getLogin()));
			}else {
				this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.authentication.deactivated"),ACTION.UPDATE,TOPIC.APPLICATION,"",user.getLogin()));
			}
			return ok("OK");
		}else {
			return internalServerError("Malformed JSON: "+json);
		}
	}
	/**
	 * Mirrors setAuthentification for the keep-connection flag, with the same state rules and log
	 * shape.
	 */
	public @With(BasicAuthenticationAction.class)Result setKeepConnexion(Http.Request request) {
		JsonNode json = request.body().asJson();
		final String pState = json == null ? null : json.path("state").textValue();
		if(pState != null) {
			OBUser user = request.attrs().get(OBAttrs.USER);
			AppInformation appInformation = this.appInformationDAO.getAppInformation();
			appInformation.setEnableKeepConnexion(pState.equals("ACTIVATE"));
			this.appInformationDAO.save(appInformation);
			if(pState.equals("ACTIVATE")) {
				this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.keepConnexion.activated"),ACTION.UPDATE,TOPIC.APPLICATION,"",user.getLogin()));
			}else {
				this.logService.sendAddLog(new Log(this.messagesI18n.getMessage("log.message.keepConnexion.deactivated"),ACTION.UPDATE,TOPIC.APPLICATION,"",user.getLogin()));
			}
			return ok("OK");
		}else {
			return internalServerError("Malformed JSON: "+json);
		}
	}
}
