/*
 * Exposes third-party template operations as HTTP endpoints, each wrapped by
 * BasicAuthenticationAction and each delegating to ThirdPartTemplateService, with results
 * serialized to JSON. The edit and delete handlers read the calling OBUser from the request
 * attributes and pass it to the service. The only state is the injected service.
 */
package controllers.ws.template;

import com.google.inject.Inject;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.template.ThirdPartTemplateService;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.OBAttrs;

import javax.inject.Singleton;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

@Singleton public class WSThirdPartTemplate extends Controller{
	
	private final ThirdPartTemplateService thirdPartTemplateService;
	
	@Inject public WSThirdPartTemplate(ThirdPartTemplateService pThirdPartTemplateService) {
		this.thirdPartTemplateService = pThirdPartTemplateService;
	}
	
	@With(BasicAuthenticationAction.class)
	public Result getFromThirdPartType(String thirdPartTypeID) {
		
		ThirdPartTemplate thirdPartTemplate = thirdPartTemplateService.loadByThirdPartType(thirdPartTypeID);
		
		// A null result from the lookup is reported as a 500 with a fixed message.
		if (thirdPartTemplate != null) {
			return ok(Json.toJson(thirdPartTemplate));
		}
		
		return internalServerError("can't get thirdPartTemplate from thirdPartType");
	}
	
	@With(BasicAuthenticationAction.class)
	public Result editIndex(Http.Request request, OBObjectID pTemplateID) {
		
		// The body is mapped straight into a DocIndexExtractor, and the template is addressed by
		// the id unwrapped from OBObjectID.
		DocIndexExtractor extractor = Json.fromJson(request.body().asJson(), DocIndexExtractor.class);
		OBUser user = request.attrs().get(OBAttrs.USER);
		
		
		return ok(Json.toJson(thirdPartTemplateService.editIndex(pTemplateID.getId(), extractor, user)));
	}
	
	@With(BasicAuthenticationAction.class)
	public Result deleteIndex(Http.Request request, OBObjectID pTemplateID, String pExtractorID) {
		
		OBUser user = request.attrs().get(OBAttrs.USER);
		
		thirdPartTemplateService.deleteIndex(pTemplateID.getId(), pExtractorID, user);
		
		// The response is an empty 200 unless the service throws.
		return ok();
	}
	
	@With(BasicAuthenticationAction.class)
	public Result getFromFolder(String pBuyerID) {
		
		// pBuyerID is passed on unchecked.
		return ok(Json.toJson(thirdPartTemplateService.getFromBuyer(pBuyerID)));
	}
	

}
