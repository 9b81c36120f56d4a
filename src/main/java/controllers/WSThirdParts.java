/*
 * Serves authenticated HTTP handlers for buyers, third parts and the templates associated with
 * third parts, delegating storage and lookups to the injected services. Write operations that
 * change third parts or delete buyers also send an audit entry to LogService, built from a
 * localized message, an action, a topic, the object id and the caller's login taken from the
 * OBAttrs.USER request attribute. Handlers that read JSON bodies check each required field in a
 * fixed order and answer 400 naming the first one missing. Several handlers report failure through
 * a 200 with body "KO" or through a 500 instead of a 4xx, so callers must read both status and
 * body.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.exceptions.OBSimilarObjectException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.logs.LogService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.OBAttrs;

import java.net.UnknownHostException;

import models.request.OBObjectID;

import org.apache.commons.lang3.EnumUtils;

import play.Logger;
import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

public class WSThirdParts extends Controller {
	/**
	 * Shared by all instances; used to record exceptions that are turned into error responses and
	 * successful third-part removals.
	 */
	private static final Logger.ALogger logger = Logger.of(WSThirdParts.class);

	private final BuyerService buyerService;
	private final ThirdPartService thirdPartService;
	private final LogService logService;
	private final AssociatedTemplateService associatedTemplateService;
	private final MessagesI18n messagesI18n;

	@Inject
	public WSThirdParts(BuyerService buyerService,
	                    ThirdPartService thirdPartService,
	                    LogService logService,
	                    AssociatedTemplateService associatedTemplateService,
	                    MessagesI18n pMessagesI18n) {
		this.buyerService=buyerService;
		this.thirdPartService=thirdPartService;
		this.associatedTemplateService=associatedTemplateService;
		this.logService=logService;
		this.messagesI18n=pMessagesI18n;
	}

	@With(BasicAuthenticationAction.class)
	public Result deleteBuyer(Http.Request request, String id) {
		try {
			// An unknown id gives a 500 naming the id, not a 404.
			Buyer buyer=buyerService.getBuyerByID(id);
			if(buyer!=null){
				buyerService.removeBuyer(buyer);
				OBUser user = request.attrs().get(OBAttrs.USER);
				// The audit entry is sent only after removeBuyer returns, so a failed removal
				// leaves no delete log.
				logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.buyer.delete"), Log.ACTION.DELETE, Log.TOPIC.BUYERS, buyer.getId(), user.getLogin()));
				return Action.ok("OK");
			}else{
				return internalServerError("can't find buyer "+id);
			}

		} catch (UnknownHostException | DaoDatabaseException e) {
			logger.error("can't delete buyer "+id,e);
			return internalServerError("can't delete buyer "+id);
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result getBuyer(String id) {
		if(id!=null){
			return Action.ok(Json.toJson(buyerService.getBuyerByID(id)));
		}else{
			return internalServerError("Impossible to get buyer : "+id);
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result getBuyers(Http.Request request) {
		OBUser user = request.attrs().get(OBAttrs.USER);
		// The caller is passed to the service here, whereas getAllBuyers calls the variant without
		// a user.
		return Action.ok(Json.toJson(buyerService.getAllBuyers(user)));
	}

	@With(BasicAuthenticationAction.class)
	public Result getAllBuyers() {
		return Action.ok(Json.toJson(buyerService.getAllBuyers()));
	}

	@With(BasicAuthenticationAction.class)
	public Result getThirdPartByBuyer(String buyer, String limit, String page, String pThirdPartType) {
		try{
			// Both paging values arrive as text; for example limit "20" and page "abc" throws on
			// the second parse and returns a 500 quoting both raw values.
			int limitI=Integer.parseInt(limit);
			int pageI=Integer.parseInt(page);

			return Action.ok(Json.toJson(thirdPartService.getThirdPartByBuyer(buyer,limitI, pageI,pThirdPartType)));
		}catch(NumberFormatException e){			
			return Action.internalServerError("Can't format given number: limit : "+limit+" , page: "+page);
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result getThirdPartAutocomplete(String buyerId, String textToSearch, String nbMax, String searchMode, String pThirdPartType) {
		// EnumUtils.getEnum returns null for a null or unrecognized name, so for example
		// searchMode "foo" falls back to START_WITH.
		Autocomplete.SearchMode searchModeM=EnumUtils.getEnum(Autocomplete.SearchMode.class, searchMode);
		if(searchModeM==null){
			searchModeM=Autocomplete.SearchMode.START_WITH;
		}

		// Buyer id and third-part type must both be non-empty, yet the error text names only the
		// buyer; the search text and the maximum count are passed through unchecked, the count
		// still as a string.
		if(buyerId!=null && !buyerId.isEmpty() && pThirdPartType!=null && !pThirdPartType.isEmpty()){
			return Action.ok(Json.toJson(thirdPartService.getThirdPartsByAutocomplete(buyerId,textToSearch, nbMax,searchModeM,pThirdPartType)));
		}else{
			return Action.internalServerError("Can't find buyer : "+buyerId);
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result getThirdPart(OBObjectID objectID){
		if(objectID!=null){
			ThirdPart partByID = thirdPartService.getThirdPartById(objectID.getId());
			if(partByID!=null){
				return Action.ok(Json.toJson(partByID));		
			}
		}
		// A null id and an id with no matching third part both end in this same 400.
		return Action.badRequest("Can't find thirdpart");		
	}

	@With(BasicAuthenticationAction.class)
	public Result addThirdPart(Http.Request request){
		JsonNode body=request.body().asJson();

		ThirdPart wsObject=Json.fromJson(body, ThirdPart.class);
		try{
			if (wsObject == null || wsObject.getName() == null || wsObject.getName().isEmpty()) {
				return Action.internalServerError("ThirdPart can not have empty name");
			} else {
				// Newness is decided before saving because the reference is replaced by the object
				// the service returns, which may carry an id.
				boolean isNewThirdPart = wsObject.getId()==null || wsObject.getId().isEmpty();

				wsObject = thirdPartService.addThirdPart(wsObject);

				if (isNewThirdPart) {
					OBUser user = request.attrs().get(OBAttrs.USER);

					// Only creations are logged; saving an object that already had an id sends no
					// audit entry.
					logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.thirdPart.add")+" "+wsObject.getName(), Log.ACTION.ADD, Log.TOPIC.THIRDPART, wsObject.getId(), user.getLogin()));
				}
				return Action.ok(Json.toJson(wsObject));

			}
		}catch(Exception e){
			logger.error("addThirdPart: Can't load DAO", e);
			return Action.internalServerError("addThirdPart: Can't load DAO");
		}	
	}

	@With(BasicAuthenticationAction.class)
	public Result addThirdParts(Http.Request request) {
		JsonNode body = request.body().asJson();
		ThirdPart[] wsObject=Json.fromJson(body, ThirdPart[].class);
		OBUser user = request.attrs().get(OBAttrs.USER);

		// Both checks run before any item is touched, so a null list or a missing user saves
		// nothing.
		if (wsObject == null) {
			return badRequest("thirdpart list is null");
		}

		if (user == null) {
			return badRequest("Invalid User");
		}

		for (ThirdPart thirdPart : wsObject) {
			try {
				// Items without a name are skipped silently and still count toward a 200 reply.
				if (thirdPart.getName() == null || thirdPart.getName().isEmpty()) {
					continue;
				}

				boolean isNewThirdPart = thirdPart.getId()==null || thirdPart.getId().isEmpty();

				if (isNewThirdPart) {
					// A new item is matched to an existing third part by buyer id and corporate
					// number; for example an incoming item with no id for buyer B and number 123,
					// when B already has a third part numbered 123, merges its values into that
					// record and is logged as an update instead of creating a second record.
					ThirdPart oldThirdPart = thirdPartService.getThirdPartByBuyerIdAndCorporateAccountNumber(thirdPart.getBuyerID(), thirdPart.getCorporateNumber());

					if (oldThirdPart != null) {
						isNewThirdPart = false;
						oldThirdPart.updateValues(thirdPart.getValues());
						thirdPart = oldThirdPart;
					}
				}

				thirdPart = thirdPartService.addThirdPart(thirdPart);

				if (isNewThirdPart) 
					logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.thirdPart.add")+" "+thirdPart.getName(), Log.ACTION.ADD, Log.TOPIC.THIRDPART, thirdPart.getId(), user.getLogin()));
				else 
					logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.thirdPart.update")+" "+thirdPart.getName(), Log.ACTION.UPDATE, Log.TOPIC.THIRDPART, thirdPart.getId(), user.getLogin()));



			} catch(Exception e){
				logger.error("addThirdPart: Can't load DAO", e);
			}		
		}
		// The reply is 200 whatever happened to individual items.
		return Action.ok();
	}

	@With(BasicAuthenticationAction.class)
	public Result editBuyerList(Http.Request request) throws OBSimilarObjectException {
		JsonNode json = request.body().asJson();

		if(json == null) {
			return badRequest("Expecting Json data");
		} else {
			// The buyer is read from the "buyer" field of the body, not from the body itself.
			if(json.get("buyer")!=null && !json.get("buyer").toString().isEmpty()){				
				Buyer buyer=	Json.fromJson(json.get("buyer"), Buyer.class);
				OBUser user = request.attrs().get(OBAttrs.USER);
				// The body of the 200 is the value returned by addEditBuyer; an
				// OBSimilarObjectException from it propagates out of the handler.
				return Action.ok(buyerService.addEditBuyer(buyer, user));
			}else{
				return badRequest("Missing parameter [buyer]");
			}			
		}		
	}


	@With(BasicAuthenticationAction.class)
	public Result deleteThirdPart(Http.Request request, String pThirdPartID, boolean deletePermanently) {
		OBUser user = request.attrs().get(OBAttrs.USER);

		// The audit entry is sent before removal is attempted, so it is recorded even when removal
		// returns false or throws; the permanent flag only selects which message is logged.
		if (deletePermanently) 
			logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.thirdPart.delete.finally"), Log.ACTION.DELETE, Log.TOPIC.THIRDPART, pThirdPartID, user.getLogin()));
		 else 
			logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.thirdPart.delete"), Log.ACTION.DELETE, Log.TOPIC.THIRDPART, pThirdPartID, user.getLogin()));
		
		try {
			// Every outcome is a 200: body "OK" on success, "KO" when the service returns false or
			// an UnknownHostException is raised.
			if (thirdPartService.removeThirdPart(pThirdPartID, deletePermanently)) {
				logger.info("third Part " + pThirdPartID + " deleted");
				return Action.ok("OK");
			}
		} catch (UnknownHostException e) {
			logger.error("Can not delete thirdPart " + pThirdPartID, e);
			return Action.ok("KO");
		}
		return Action.ok("KO");
	}





	@With(BasicAuthenticationAction.class)
	public Result resetCustomizedIndexZone(Http.Request request, String id, String templateID) {
		OBUser user = request.attrs().get(OBAttrs.USER);

		boolean result=false;
		// Only the third-part id is checked; an empty id skips the service and falls through to
		// the 500, while templateID is passed on as given.
		if(id!=null && !id.isEmpty()){
			result=thirdPartService.resetCustomizedIndexZone(templateID,
					user,
					id);
		}
		if(result){
			return Action.ok("OK");
		}else{
			return internalServerError("can't reset thirdPart indexes "+id);
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result resetOneCustomizedIndexZone(Http.Request request, String id, String pIndexID, String templateID) {
		OBUser user = request.attrs().get(OBAttrs.USER);

		boolean result=false;
		// Both the third-part id and the index id must be non-empty before the service is called.
		if(id!=null && !id.isEmpty() && pIndexID!=null && !pIndexID.isEmpty()){
			result=thirdPartService.resetOneCustomizedIndexZone(templateID,
					user,
					id,pIndexID);
		}
		if(result){
			return Action.ok("OK");
		}else{
			return internalServerError("can't reset thirdPart index "+pIndexID+" of "+id);
		}		
	}

	@With(BasicAuthenticationAction.class)
	public Result checkifShared(String idTemplate){
		if(idTemplate!=null && !idTemplate.isEmpty()){
			// The boolean is turned into the text "true" or "false" as the response body.
			return ok("" + associatedTemplateService.isShared(idTemplate));
		}else{
			return badRequest("idTemplate is null");
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result getSharedTemplate(Http.Request request) {
		JsonNode json = request.body().asJson();

		if(json == null) {			
			return badRequest("Expecting Json data");
		} else {

			// Required fields are checked in the order thirdPartName, limit, idParentTemplate, so
			// the first one missing decides the error message.
			if(json.get("thirdPartName")!=null && !json.get("thirdPartName").toString().isEmpty()){
				if(json.get("limit")!=null && !json.get("limit").toString().isEmpty()){
					if(json.get("idParentTemplate")!=null && !json.get("idParentTemplate").toString().isEmpty()) {

						String templateID = null;

						// templateID is optional and stays null when absent.
						if(json.get("templateID")!=null) 
							templateID = json.get("templateID").asText();
						
						String thirdpartname=json.get("thirdPartName").asText();
						String idParentTemplate=json.get("idParentTemplate").asText();
						// Jackson's asInt yields 0 for a value that cannot be read as a number, so
						// a limit of "ten" reaches the service as 0.
						int limit=json.get("limit").asInt();
						OBUser user = request.attrs().get(OBAttrs.USER);
						
						return ok(Json.toJson(associatedTemplateService.getSuggestedTemplate(thirdpartname, templateID,
								idParentTemplate,
								user,
								limit)));
					}else{
						return badRequest("Missing parameter [idParentTemplate]");						
					}					
				}else{
					return badRequest("Missing parameter [limit]");					
				}
			}else{
				return badRequest("Missing parameter [thirdPartName]");
			}
		}


	}

	@With(BasicAuthenticationAction.class)
	public Result shareTemplates(Http.Request request) {
		JsonNode json = request.body().asJson();

		if(json == null) {			
			return badRequest("Expecting Json data");
		} else {

			if(json.get("mainTemplateId")!=null && !json.get("mainTemplateId").toString().isEmpty()){
				if(json.get("templateToMerge")!=null && !json.get("templateToMerge").toString().isEmpty()){
					String templateToMerge=json.get("templateToMerge").asText();
					String mainTemplateId=json.get("mainTemplateId").asText();

					// Sharing a template with itself returns its id at once without calling the
					// service.
					if(templateToMerge.equals(mainTemplateId)){
						return ok(mainTemplateId);
					}
					String resultID=associatedTemplateService.shareTemplate(mainTemplateId, templateToMerge);
					// A null or empty id from the service is taken as failure and answered with a
					// 500.
					if(resultID!=null && !resultID.isEmpty()){
						return ok(resultID);
					}else{
						return internalServerError("error while sharing templates");
					}
				}else{
					return badRequest("Missing parameter [templateToMerge]");					
				}
			}else{
				return badRequest("Missing parameter [mainTemplateId]");
			}
		}
	}

	@With(BasicAuthenticationAction.class)
	public Result unshareTemplates(Http.Request request){
		JsonNode json = request.body().asJson();

		if(json == null) {			
			return badRequest("Expecting Json data");
		} else {

			// Both ids are required, thirdPartID first; the 200 body is whatever unshareTemplate
			// returns.
			if(json.get("thirdPartID")!=null && !json.get("thirdPartID").toString().isEmpty()){
				if(json.get("sharedTemplateID")!=null && !json.get("sharedTemplateID").toString().isEmpty()){

					String thirdPartID=json.get("thirdPartID").asText();
					String sharedTemplateID=json.get("sharedTemplateID").asText();
					return ok(associatedTemplateService.unshareTemplate(thirdPartID,
							sharedTemplateID)
					);
				}else{
					return badRequest("Missing parameter [sharedTemplateID]");					
				}
			}else{
				return badRequest("Missing parameter [thirdPartID]");
			}
		}

	}


}
