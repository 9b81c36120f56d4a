package controllers.ws.template;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.model.exceptions.OBWSException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.keyword.TemplateKeyword;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.keyword.TemplateKeywordService;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.TypeIndexModelService;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.OBAttrs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Singleton;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

@Singleton public class WSTemplate extends Controller {
	
	private final TemplateLoader templateLoader;
	private final BuyerService buyerService;
	private final AssociatedTemplateService associatedTemplateService;
	private final TemplateKeywordService templateKeywordService;
	private final TypeIndexModelService typeIndexModelService;

	@Inject
	public WSTemplate(BuyerService buyerService, TemplateLoader pTemplateLoader, AssociatedTemplateService associatedTemplateService,
						TemplateKeywordService templateKeywordService, TypeIndexModelService typeIndexModelService) {
		super();
		this.buyerService = buyerService;
		this.templateLoader = pTemplateLoader;
		this.associatedTemplateService = associatedTemplateService;
		this.templateKeywordService = templateKeywordService;
		this.typeIndexModelService = typeIndexModelService;
		
	}
	
	/**
	 * Returns all buyer templates based on owner ID
	 * @param buyerID : Buyer ID
	 * @param withIndexInfos : Check if indexs have some information about them
	 * @return : All Buyer templates
	 */
	@With(BasicAuthenticationAction.class)
	public Result getBuyerTemplates(String buyerID, boolean withIndexInfos) {
		
		if (buyerID == null || buyerID.isEmpty()) {
			return badRequest("Missing parameter : [buyerID]");
		}
		
		Buyer buyer = buyerService.getBuyerByID(buyerID);
		
		if(buyer == null) {
			return internalServerError("Buyer not found " + buyerID);
		}
		
		return ok(Json.toJson(buyerService.getTemplates(buyer, withIndexInfos)));

	}
	
	/**
	 * Return a buyer template 
	 * @param buyerID : Buyer ID
	 * @param parentID :  ID to know in which buyer template take information
	 * @return : The asked template informations
	 */
	@With(BasicAuthenticationAction.class)
	public Result getBuyerTemplate(String buyerID, String parentID) {
		
		  if (buyerID == null || buyerID.isEmpty()) {
	      	return badRequest("Missing parameter : [buyerID]");
	      }
	      
	      Buyer buyer = buyerService.getBuyerByID(buyerID);
	      
	      if(buyer == null) {
	      	return internalServerError("Buyer not found " + buyerID);
	      }
	      
	      return ok(Json.toJson(buyerService.getTemplate(buyer, parentID)));

	}
	
	/**
	 * Delete an template
	 * @param buyerID : Owner Id
	 * @param associatedTemplateID : ID of template to delete
	 * @return : ok or bad request if an error occurs
	 * @throws OBAlreadyProcessingException 
	 */
	@With(BasicAuthenticationAction.class)
	public Result deleteIndexTemplate(String buyerID, String associatedTemplateID) throws OBAlreadyProcessingException {
		
		if (buyerID == null || associatedTemplateID == null) {
			return badRequest("Null parameters");
		} else {

			// remove document keywords 
			templateKeywordService.deleteKeywordsFromParentID(buyerID, associatedTemplateID);
			
			if(buyerID.equals("CAPTURE_GENERIC_CONSTANT")){
				templateLoader.deleteIndexTemplate(associatedTemplateID);
			}
			associatedTemplateService.delete(buyerID, Collections.singletonList(associatedTemplateID), false);
			
			return ok(associatedTemplateID);
		}
	}
	
	/**
	 * create an template
	 * @param request = {"template" : JSONObjet, "keepIndexConfiguration" : boolean , "buyerID" : String}
	 * @return : The created template or badRequest with error reason
	 * @throws OBAlreadyProcessingException 
	 */
	@With(BasicAuthenticationAction.class)
	public Result createIndexTemplate(Http.Request request) throws OBAlreadyProcessingException {
		JsonNode json = request.body().asJson();
		if(json == null) {
			return badRequest("Expecting Json data");
		} else if((json.get("template") == null) || json.get("template").toString().isEmpty()) {
			return badRequest("Missing parameter [template]");
		} else if((json.get("buyerID") == null) || json.get("buyerID").asText().isEmpty()) {
			return badRequest("Missing parameter [buyerID]");			
		} else if((json.get("keepIndexConfiguration") == null) || json.get("keepIndexConfiguration").asText().isEmpty()) {
			return badRequest("Missing parameter [keepIndexConfiguration]");
		} else {
			Template template = Json.fromJson(json.get("template"), Template.class);
			boolean keepIndexConfiguration = Json.fromJson(json.get("keepIndexConfiguration"), boolean.class);
			String buyerID = json.get("buyerID").asText();
			OBUser user = request.attrs().get(OBAttrs.USER);
			
			if (template == null || buyerID == null) {
				return badRequest("Null parameters");
			} else {
				
				if (buyerID.equals("CAPTURE_GENERIC_CONSTANT")) {
					templateLoader.createIndexTemplate(template);
				} else if(template.getId() == null && !keepIndexConfiguration) {
					Template genericTemplate = templateLoader.loadDefaultIndexesGenericTemplateByType(template.getDocumentType());
					template.setExtractors(genericTemplate.getExtractors());
				}

				// create template
				associatedTemplateService.createTemplate(buyerID, template, user);
				return ok(Json.toJson(template));

			}
		}
	}
	
	/**
	 * edit an template
	 * @param request = {"template" : JSONObjet, "buyerID" : String}
	 * @return ok or bad request if an error occurs
	 * @throws OBAlreadyProcessingException 
	 */
	@With(BasicAuthenticationAction.class)
	public Result editIndexTemplate(Http.Request request) throws OBAlreadyProcessingException {
		JsonNode json = request.body().asJson();
		if(json == null) {
			return badRequest("Expecting Json data");
		} else if((json.get("template") == null) || json.get("template").toString().isEmpty()) {
			return badRequest("Missing parameter [template]");
		} else if((json.get("buyerID") == null) || json.get("buyerID").asText().isEmpty()) {
			return badRequest("Missing parameter [buyerID]");
		} else {
			Template template = Json.fromJson(json.get("template"), Template.class);
			String buyerID = json.get("buyerID").asText();
			OBUser user = request.attrs().get(OBAttrs.USER);
					
			if((template == null) || (template.getId() == null) || (buyerID == null)) {
				return badRequest("Null parameters");
			} else {
				// update generic template if the current owner is generic
				if (buyerID.equals("CAPTURE_GENERIC_CONSTANT")) {
					templateLoader.editIndexTemplate(template);
				}

				// edit template
				associatedTemplateService.editTemplate(buyerID, template, user);

				return ok();
			}
		}
	}
		
	/**
	 * Returns a generic template based on document type
	 * @param docType : Document Type
	 * @return : Generic template of corresponding document type
	 * @throws OBWSException : error message
	 */
	@With(BasicAuthenticationAction.class)
	public Result getGenericTemplateFromDocType(String docType) throws OBWSException {
		
		if (docType == null || docType.isEmpty()) {
			return internalServerError("Impossible to get genericTemplate for type: " + docType);
		}
		
		try {
			Template template = templateLoader.loadDefaultIndexesGenericTemplateByType(docType);
		    if (template != null) {
		    	return ok(Json.toJson(template));
		    }
		} catch (Exception e) {
			throw new OBWSException("Impossible to get genericTemplate for type: " + docType,e);
		}
		
		return internalServerError("Impossible to get genericTemplate for type: " + docType);
		
	}

	/**
	 * Returns all existing generic templates
	 * @return : All generic templates
	 */
	@With(BasicAuthenticationAction.class)
	public Result getGenericTemplates() {
	
		return ok(Json.toJson(templateLoader.getGenericTemplates()));

	}
	
	/**
	 * Returns an template based on tiers ID
	 * @param pThirdPartID : Tiers id
	 * @param pTemplateParentID : Template parent ID
	 * @return : The asked template 
	 */
	@With(BasicAuthenticationAction.class)
    public Result getTemplateByThirdPart(String pThirdPartID, String pTemplateParentID) {
		
		if ((pThirdPartID == null) || pThirdPartID.isEmpty()) {
			return internalServerError("ThirdPart id invalid : " + pThirdPartID);
		}
     
		Template template = associatedTemplateService.loadIndexesByThirdPart(pThirdPartID, pTemplateParentID);
		
		if(template != null){
			return ok(Json.toJson(template));
		}
		
		return internalServerError("ThirdPart id doesn't exist : " + pThirdPartID);
    }
	
	/**
	 * add an Index to an Template
	 * @param request : Extractor of type DocIndexExtractor
	 * @param pUpdateType
	 * @param pTemplateID
	 * @param pOwnerID
	 * @return ok or Ko if an error occurs
	 * @throws OBWSException 
	 */
	@With(BasicAuthenticationAction.class)
	public Result addIndexToTemplate(Http.Request request, String pUpdateType, String pTemplateID , String pOwnerID, String parentID) throws OBWSException{

		DocIndexExtractor wsObject = Json.fromJson(request.body().asJson(),DocIndexExtractor.class);
		OBUser user = request.attrs().get(OBAttrs.USER);
		
		try{
			if("All".equalsIgnoreCase(pUpdateType)){
				templateLoader.addIndexeToAllTemplate(wsObject, user, pTemplateID, parentID);
				templateLoader.addIndexeToDocumentType(wsObject, pTemplateID, parentID, user, true);
			} else if("Templates".equalsIgnoreCase(pUpdateType)) {
				templateLoader.addIndexeToTemplate(wsObject, user, pTemplateID, parentID);
				templateLoader.addIndexeToDocumentType(wsObject, pTemplateID, parentID, user, false);
			} else if("Generic".equalsIgnoreCase(pUpdateType)){
				templateLoader.addIndexeToTemplate(wsObject, user, pTemplateID, parentID);
			} else if("Buyer".equalsIgnoreCase(pUpdateType) && (pOwnerID != null && !pOwnerID.isEmpty())){
				templateLoader.addIndexToBuyerTemplate(wsObject, user, pTemplateID, pOwnerID, parentID);
			}  else if("ThirdPart".equalsIgnoreCase(pUpdateType) && (pOwnerID != null && !pOwnerID.isEmpty())) {
				templateLoader.addIndexeToThirdPartTemplate(pTemplateID, wsObject, pOwnerID, parentID, user);
			}
		} catch(Exception e){
			throw new OBWSException("Insertion BDD error", e);
		}
		
		return ok("OK");
	}
	
	/**
	 * remove an Index to an Template
	 * @param request
	 * @param pIndexID
	 * @param pUpdateType
	 * @param templateID
	 * @return ok or ko if an error occurs
	 * @throws OBWSException 
	 */
	@With(BasicAuthenticationAction.class)
    public Result removeIndexFromTemplate(Http.Request request, String pIndexID, String pUpdateType, String templateID) throws OBWSException{
		OBUser user = request.attrs().get(OBAttrs.USER);
		
		try{
			if(pIndexID == null || pIndexID.isEmpty()){
				return internalServerError("Extractor index invalid : " + pIndexID);
			}

			switch(pUpdateType.toUpperCase()){
				case "ALL" : 
					
					templateLoader.removeIndexeToThirdPartsAndBuyersTemplate(pIndexID, templateID, user);
					
				case "GENERIC" : 
					
					templateLoader.removeIndexeFromTemplate(templateID, pIndexID, user);
					break;
					
				case "BUYER" : 
				case "THIRDPART" : 
					
					return forbidden("Remove index should be done on generic template");
					
				default :
					break;
			 }

			return ok("OK");
			
		} catch (Exception e) {
			throw new OBWSException("delete BDD error : ", e);
		}
        
    }
	
	/**
	 * Edit an index template
	 * @param request
	 * @return ok or ko if an error occurs
	 * @throws IOException
	 * @throws OBWSException 
	 */
	@With(BasicAuthenticationAction.class)
    public Result editTemplateField(Http.Request request) throws IOException, OBWSException{

        JsonNode json = request.body().asJson();
        if (json == null) {
			return internalServerError("Bad JSON parameters");
        }
        OBUser user = request.attrs().get(OBAttrs.USER);
        String pUpdateType = json.path("updateType").textValue();
        String pOwnerID = json.path("owner").textValue();
        String templateID = json.path("templateID").textValue();
        HashMap<String, String> pField = json.has("values") ? (HashMap) new ObjectMapper().readValue(json.get("values").toString(), new TypeReference<HashMap<String, Object>>() {}) : null;
        
        if (pUpdateType == null || pUpdateType.isEmpty() || templateID == null || templateID.isEmpty() || pField == null || pField.size() == 0) {
			return internalServerError("Bad JSON parameters");
        } else {
        
			try {
				switch (pUpdateType.toUpperCase()) {
					case "ALL":
						templateLoader.editGenericTemplateField(pField, user, templateID);
						templateLoader.editTemplateFieldOfThirdPartsAndBuyersTemplate(pField, templateID, user);
						
						break;
					case "GENERIC":
						templateLoader.editGenericTemplateField(pField, user, templateID);
						break;
					case "BUYER":
						templateLoader.editTemplateFieldOfBuyerTemplate(pField, user, templateID, pOwnerID);
						break;
					case "THIRDPART":
						templateLoader.editTemplateFieldThirdPartTemplate(templateID, pField, pOwnerID, user);
						break;
					default:
						break;
				}
				return ok("OK");
			} catch (DaoDatabaseException e) {
				throw new OBWSException("Insertion BDD error", e);
			} catch (IllegalArgumentException e){
				throw new OBWSException("Field unknown", e);
			}
        }
    }
	
	/**
	 * Reset an buyer or thirdPart template
	 * @param request = {"updateType" : BUYER or THIRDPART, "updateID" : String, "parentID" : String}
	 * @return ok or ko if an error occurs
	 * @throws IOException
	 * @throws OBWSException 
	 */
	@With(BasicAuthenticationAction.class)
    public Result resetTemplate(Http.Request request) throws IOException, OBWSException {

		JsonNode json = request.body().asJson();
		if(json == null) {
			return badRequest("Expecting Json data");
		} else if((json.get("updateType") == null) || json.get("updateType").toString().isEmpty()) {
			return badRequest("Missing parameter [updateType]");
		} else if((json.get("updateID") == null) || json.get("updateID").toString().isEmpty()) {
			return badRequest("Missing parameter [updateID]");
		} else if((json.get("parentID") == null) || json.get("parentID").toString().isEmpty()) {
			return badRequest("Missing parameter [parentID]");
		} else {
			String pUpdateType = json.get("updateType").asText();
	        String updateID = json.get("updateID").asText();
	        String parentID = json.get("parentID").asText();
	        
			try {
				switch (pUpdateType.toUpperCase()) {
					case "BUYER":
						templateLoader.resetBuyerTemplate(updateID, parentID);
						break;
					case "THIRDPART":
						templateLoader.resetThirdPartTemplate(updateID, parentID);
						break;
					default:
						return badRequest("updateType bad value");
				}
				return ok("OK");
			} catch (DaoDatabaseException e) {
				throw new OBWSException("Insertion BDD error", e);
			} catch (IllegalArgumentException e) {
				throw new OBWSException("Field unknown", e);
			} catch (OBIndexException e) {
				throw new OBWSException("Reset problem", e);
			}
		}
    }
	
	/**
	 * Edit keywords of buyer template 
	 * @param request = {"buyerID" : String, "templateID" : String, "keywords" : TemplateKeyword[]}
	 * @return ok or ko if an error occurs
	 */
	@With(BasicAuthenticationAction.class)
	public Result EditTemplateKeywords(Http.Request request) {
		JsonNode json = request.body().asJson();
		if(json == null) {
			return badRequest("Expecting Json data");
		} else if((json.get("buyerID") == null) || json.get("buyerID").toString().isEmpty()) {
			return badRequest("Missing parameter [buyerID]");
		} else if((json.get("templateID") == null) || json.get("templateID").toString().isEmpty()) {
			return badRequest("Missing parameter [templateID]");
		} else if((json.get("keywords") == null) || json.get("keywords").toString().isEmpty()) {
			return badRequest("Missing parameter [keywords]");
		} else {
			String buyerID = json.get("buyerID").asText();
			String templateID = json.get("templateID").asText();
			TemplateKeyword[] templateKeywords = Json.fromJson(json.get("keywords"), TemplateKeyword[].class);
			
			if((buyerID == null) || (templateID == null) || (templateKeywords == null)) {
				return badRequest("Can't get parameters");
			} else {
				List<TemplateKeyword> keywords = Arrays.asList(templateKeywords);
				templateKeywordService.updateBuyerKeyword(buyerID, templateID, keywords);
				return ok();
			}
		}
	}
	
	/**
	 * Get keywords of a specific template
	 * @param buyerID : Buyer id
	 * @param templateID : Template ID
	 * @return : Keywords of template asked
	 */
	@With(BasicAuthenticationAction.class)
	public Result getTemplateKeywords(String buyerID, String templateID) {
		
		if((buyerID == null) || (templateID == null)) {
			return badRequest("Can't get parameters");
		} else {
			return ok(Json.toJson(templateKeywordService.getKeywordsByTemplateID(buyerID, templateID)));
		}
	}
	
	/**
	 * Get list of all index types
	 * @return : list of all index types
	 */
	@With(BasicAuthenticationAction.class)
	public Result getTypeIndexModels() {
		return ok(Json.toJson(typeIndexModelService.getTypeIndexModels()));
	}
	
	/**
	 * clone templates from a buyer to another
	 * @param request : BuyerSource, BuyerDestination and templateParentID
	 * @return : ok or ko if error occurs
	 */
	 @With(BasicAuthenticationAction.class)
	 public Result shareBuyerTemplate(Http.Request request){
	        
	        JsonNode json = request.body().asJson();
	        if(json == null) {
	            return badRequest("Expecting Json data");
	        } else if((json.get("templateParentID") == null) || json.get("templateParentID").asText("").isEmpty()) {
	            return badRequest("Missing parameter [templateParentID]");
	        } else if((json.get("buyerSource") == null) || json.get("buyerSource").asText("").isEmpty()) {
	            return badRequest("Missing parameter [buyerSource]");
	        } else if((json.get("buyerDestination") == null) || json.get("buyerDestination").asText("").isEmpty()) {
	            return badRequest("Missing parameter [buyerDestination]");
	        } else {
	        	String templateParentID = json.get("templateParentID").asText();
	        	String buyerSource = json.get("buyerSource").asText();
	        	String buyerDestination = json.get("buyerDestination").asText();	        		

				associatedTemplateService.shareBuyerTemplates(buyerSource, buyerDestination, templateParentID);

	            return ok();
	        }
	    }
	 
	 
	 /**
	  * unShare a buyer template to another buyer
	  * @param request : templateParentID and buyer 
	  * @return : ok or ko if error occurs
	  */
	 @SuppressWarnings("Duplicates")
	 @With(BasicAuthenticationAction.class)
	 public Result unShareBuyerTemplate(Http.Request request){
	        
	        JsonNode json = request.body().asJson();
	        if(json == null) {
	            return badRequest("Expecting Json data");
	        } else if((json.get("templateParentID") == null) || json.get("templateParentID").toString().isEmpty()) {
	            return badRequest("Missing parameter [templateParentID]");
	        } else if((json.get("buyer") == null) || json.get("buyer").toString().isEmpty()) {
	            return badRequest("Missing parameter [buyer]");
	        } else {
	        	String templateParentID = json.get("templateParentID").asText();
	        	String buyer = json.get("buyer").asText();
	        		
	        	associatedTemplateService.unShareBuyerTemplates(buyer, templateParentID);

	            return ok();
	        }
	    }
	 
	 
	 /**
	  * Check if a template buyer is used in other buyers
	  * @param pTemplateID : Template Id
	  * @return : true or false
	  */
	 @With(BasicAuthenticationAction.class)
	 public Result checkIfBuyerTemplateIsShared(String pTemplateID){
		 return ok(Boolean.toString(buyerService.checkIfBuyerTemplateIsShared(pTemplateID)));
	 }
	
}
