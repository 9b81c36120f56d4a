/*
 * Exposes authenticated HTTP handlers that create, update and delete three kinds of type records
 * (third-part types, ledger types and document types), list all of them together, and choose the
 * default document type. Every handler is wrapped by BasicAuthenticationAction through Play's
 * @With, and the handlers that act for a user read that user from the request attributes under
 * OBAttrs.USER and pass it to the matching service. Save handlers turn the JSON body into the
 * model object, hand it to the service and echo the object back as JSON. Delete handlers pass the
 * route's object id and the user to the service and answer with an empty 200.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.drarotro.easycapture.core.facade.types.OBTypesFacade;
import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.General.AppInformationService;
import com.drarotro.easycapture.core.services.accounting.LedgerTypeService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartTypeService;
import com.drarotro.easycapture.core.services.document.DocumentTypeService;
import com.drarotro.easycapture.core.template.DocumentType;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.OBAttrs;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * A single instance serves every request, so per-request data is kept only in method locals and
 * the injected services are set once in the constructor.
 */
@Singleton
public class WSOBTypes extends Controller {
	private final DocumentTypeService documentTypeService;
	private final ThirdPartTypeService thirdPartTypeService;
	private final LedgerTypeService ledgerTypeService;
	private final AppInformationService appInformationService;

	@Inject
    public WSOBTypes(DocumentTypeService documentTypeService,
                     LedgerTypeService ledgerTypeService,
                     ThirdPartTypeService thirdPartTypeService,
                     AppInformationService appInformationService) {
		this.documentTypeService=documentTypeService;
		this.ledgerTypeService=ledgerTypeService;
		this.thirdPartTypeService=thirdPartTypeService;
		this.appInformationService=appInformationService;
	}


	@With(BasicAuthenticationAction.class)
	public Result deleteThirdPartType(Http.Request request, OBObjectID thirdPartID) throws OBAlreadyProcessingException {
		// The user is whatever was stored under OBAttrs.USER before this handler runs; an
		// OBAlreadyProcessingException from the service is not caught here and leaves the handler.
		OBUser user = request.attrs().get(OBAttrs.USER);
		thirdPartTypeService.delete(thirdPartID.getId(), user);

		return ok();
	}

	/**
	 * Save a new type or modify an existing type
	 */
	@With(BasicAuthenticationAction.class)
	public Result saveThirdPartType(Http.Request request) {
		OBUser user = request.attrs().get(OBAttrs.USER);
		JsonNode json = request.body().asJson();
		// Play's asJson gives null when the body is not JSON, which is answered with 400 before
		// any conversion.
		if(json == null) {
			return badRequest("Expecting Json data");
		} else {

			// A body that is the JSON literal null converts to a null object and ends in the plain
			// 400 below.
			ThirdPartType thirdPartType=Json.fromJson(json, ThirdPartType.class);

			if(thirdPartType!=null){
				//save the type
				thirdPartTypeService.save(thirdPartType, user);
				// The response serializes the same object after save, so it reflects whatever
				// state the object holds once the service returns.
				return ok(Json.toJson(thirdPartType));
			}else{
				return badRequest();			
			}
		}		
	}

	@With(BasicAuthenticationAction.class)
	public Result deleteLedgerType(Http.Request request, OBObjectID ledgerTypeID) {
		OBUser user = request.attrs().get(OBAttrs.USER);
		ledgerTypeService.delete(ledgerTypeID.getId(), user);

		return ok();
	}

	/**
	 * Save a new type or modify an existing type
	 */
	@With(BasicAuthenticationAction.class)
	public Result saveLedgerType(Http.Request request) {
		OBUser user = request.attrs().get(OBAttrs.USER);
		JsonNode json = request.body().asJson();
		if(json == null) {
			return badRequest("Expecting Json data");
		} else {
			LedgerType ledgerType=Json.fromJson(json, LedgerType.class);
			//Save the type
			if(ledgerType!=null){
				ledgerTypeService.save(ledgerType, user);
				return ok(Json.toJson(ledgerType));
			}else{
				return badRequest();			
			}

		}		
	}

	@With(BasicAuthenticationAction.class)
	public Result deleteDocumentType(Http.Request request, OBObjectID documentTypeID) throws OBAlreadyProcessingException {
		OBUser user = request.attrs().get(OBAttrs.USER);

		documentTypeService.delete(documentTypeID.getId(), user);

		return ok();		
	}

	/**
	 * Save a new type or modify an existing type
	 */
	@With(BasicAuthenticationAction.class)
	public Result saveDocumentType(Http.Request request) {
		OBUser user = request.attrs().get(OBAttrs.USER);
		JsonNode json = request.body().asJson();
		if(json == null) {
			return badRequest("Expecting Json data");
		} else {
			// Unlike the other two save handlers, conversion or save failures here are caught and
			// returned as a 500 whose body is the exception message.
			try{
				DocumentType documentType=Json.fromJson(json, DocumentType.class);
				//save the type
				if(documentType!=null){
					documentTypeService.save(documentType, user);
					return ok(Json.toJson(documentType));
				}else{
					return badRequest();			
				}
			}catch(Exception e){
				return internalServerError(e.getMessage());
			}

		}		
	}

	@With(BasicAuthenticationAction.class)
	public Result getOBTypes(){
		Iterable<DocumentType> docTypes=documentTypeService.getAll();
		Iterable<LedgerType> ledgerTypes=ledgerTypeService.getAll();
		Iterable<ThirdPartType> thirdPartTypes=thirdPartTypeService.getAll();
		AppInformation appInformation=appInformationService.getAppInformation();


		// The three iterables are copied into lists for the facade in the order documents,
		// third-part types, ledger types; when no app information exists the default document type
		// is sent as an empty string.
		OBTypesFacade obTypes=new OBTypesFacade(Lists.newArrayList(docTypes),Lists.newArrayList(thirdPartTypes),Lists.newArrayList(ledgerTypes),appInformation!=null?appInformation.getDefaultDocumentType():"");
		return ok(Json.toJson(obTypes));
	}

	@With(BasicAuthenticationAction.class)
	public Result changeDefaultDocType(String docType){
		// The id is accepted only if it resolves to an existing document type, so a null or
		// unknown id leaves the stored default unchanged and yields a 500; on success the id is
		// echoed back.
		if(docType!=null && documentTypeService.getByID(docType)!=null){
			appInformationService.changeDefaultDocType(docType);

			return Action.ok(docType);
		}
		return internalServerError();
	}

}
