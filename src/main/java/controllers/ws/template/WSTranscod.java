/*
 * Exposes HTTP endpoints, each wrapped by BasicAuthenticationAction, that read and save
 * transcoding values through the injected TranscodValueService. The three GET handlers follow one
 * pattern: the identifier strings must be non-null and the context string must name a
 * CONTEXT_SOURCE constant; the handler then converts it with valueOf, delegates to the service and
 * serializes the answer with Play's Json.toJson, and otherwise replies 400. The save handler reads
 * a JSON body, checks seven required fields in a fixed order, and passes the parsed
 * TranscodTransport array to one of four service update methods chosen by saveType.
 */
package controllers.ws.template;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodTransport;
import com.drarotro.easycapture.core.business.document.builder.transcoder.override.OverrideTranscodValue;
import com.drarotro.easycapture.core.services.template.transcod.TranscodValueService;

import controllers.authentication.BasicAuthenticationAction;

import org.apache.commons.lang3.EnumUtils;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

@Singleton
public class WSTranscod  extends Controller {

	/**
	 * Set once in the constructor and never reassigned; it is the controller's only state, so the
	 * single Guice instance holds nothing that varies per request.
	 */
	private final TranscodValueService transcodValueService;

	@Inject
	public WSTranscod(TranscodValueService ptranscodValueService) {
		transcodValueService = ptranscodValueService;
	}


	@With(BasicAuthenticationAction.class)
	public Result getTranscodValues(String context, String idSource, String parentIDTemplate, String idExtractor, int page, int limit) {
		// isValidEnum is case-sensitive and returns false for a null context, so the valueOf call
		// below cannot throw; page and limit are passed to the service without any range check.
		if (parentIDTemplate != null && idExtractor != null && idSource != null && EnumUtils.isValidEnum(ATranscodValue.CONTEXT_SOURCE.class, context))  {
			ATranscodValue.CONTEXT_SOURCE contextSource = ATranscodValue.CONTEXT_SOURCE.valueOf(context);
			return Action.ok(Json.toJson(transcodValueService.getTranscodValuesLoopSearch(contextSource, idSource, parentIDTemplate, idExtractor, page, limit)));
		}
		return badRequest();
	}

	@With(BasicAuthenticationAction.class)
	public Result getOverrideTranscodValues(String context, String idSource, String parentIDTemplate, String idExtractor, int page, int limit) {
		// Same guard as the list endpoint, but the service call returns override entries rather
		// than plain transcoding values.
		if (idSource != null && parentIDTemplate != null && idExtractor != null && EnumUtils.isValidEnum(ATranscodValue.CONTEXT_SOURCE.class, context))  {
			ATranscodValue.CONTEXT_SOURCE contextSource = ATranscodValue.CONTEXT_SOURCE.valueOf(context);
			return Action.ok(Json.toJson(transcodValueService.getOverridesLoopSearch(contextSource, idSource, parentIDTemplate, idExtractor, page, limit)));
		}
		return badRequest();
	}
	
	@With(BasicAuthenticationAction.class)
	public Result getOverrideTranscodValue(String context,  String idSource, String parentIDTemplate, String idExtractor, String value) {
		if (idSource != null && parentIDTemplate != null && idExtractor != null && EnumUtils.isValidEnum(ATranscodValue.CONTEXT_SOURCE.class, context))  {
			ATranscodValue.CONTEXT_SOURCE contextSource = ATranscodValue.CONTEXT_SOURCE.valueOf(context);
			// The value parameter is not null-checked and is passed to the service unchanged.
			OverrideTranscodValue valueO = transcodValueService.getOverrrideLoopSearch(contextSource, idSource, parentIDTemplate, idExtractor, value);
			if (valueO != null) {
				return Action.ok(Json.toJson(valueO));
			}
			// A missing override gives 200 with an empty body, not 404, so callers must read an
			// empty body as "no override for this value".
			return Action.ok();
		}
		return badRequest();
	}
	
	

	@With(BasicAuthenticationAction.class)
	public Result saveTranscodValue(Http.Request request) {
		// Play's asJson returns null when the body is not JSON, which is the case handled next.
		JsonNode json = request.body().asJson();
		if (json == null) {
			return badRequest("Expecting Json data");
		} else {

			// Checks run in this order and the first failure wins: a body missing both idExtractor
			// and isEnd reports only idExtractor. Jackson's asText returns an empty string for
			// object and array nodes, so those count as missing, while a JSON null value becomes a
			// NullNode whose asText is "null" and passes.
			if (json.get("idParentTemplate") == null || json.get("idParentTemplate").asText().isEmpty()) {
				return badRequest("Missing parameter [idParentTemplate]");
			} else if (json.get("idExtractor") == null || json.get("idExtractor").asText().isEmpty()) {
				return badRequest("Missing parameter [idExtractor]");
			} else if (json.get("isEnd") == null || json.get("isEnd").asText().isEmpty()) {
				return badRequest("Missing parameter [isEnd]");
			} else if (json.get("saveType") == null || json.get("saveType").asText().isEmpty()) {
				return badRequest("Missing parameter [saveType]");
			} else if (json.get("idSource") == null || json.get("idSource").asText().isEmpty()) {
				return badRequest("Missing parameter [idSource]");
			}else if (json.get("transcodValues") == null || json.get("transcodValues").toString().isEmpty()) {
				return badRequest("Missing parameter [transcodValues]");
			}else if (json.get("isBegin") == null || json.get("isBegin").asText().isEmpty()) {
				return badRequest("Missing parameter [isBegin]");
			}else {
				String idParentTemplate = json.get("idParentTemplate").asText();
				String idExtractor = json.get("idExtractor").asText();
				// Jackson's asBoolean gives true for boolean true or the text "true"; a string
				// such as "yes" reads as false.
				boolean isEnd = json.get("isEnd").asBoolean();
				boolean isBegin = json.get("isBegin").asBoolean();
				String saveType = json.get("saveType").asText();
				String idSource = json.get("idSource").asText();
				TranscodTransport[] transcodValues = Json.fromJson(json.get("transcodValues"), TranscodTransport[].class);

				// saveType is compared case-insensitively. "All" and "Generic" share one update
				// that receives no idParentTemplate, and "Templates" receives no idSource. An
				// unknown value such as "Other" matches no branch, saves nothing, and still
				// returns 200.
				if ("All".equalsIgnoreCase(saveType) || "Generic".equalsIgnoreCase(saveType)) {
					transcodValueService.updateAllTranscodValues(transcodValues, idSource, idExtractor, isBegin, isEnd);
				} else if ("Buyer".equalsIgnoreCase(saveType)) {
					transcodValueService.updateBuyerTranscodValues(transcodValues, idSource, idParentTemplate, idExtractor, isBegin, isEnd);
				} else if ("ThirdPart".equalsIgnoreCase(saveType)) {
					transcodValueService.updateThirdPartTranscodValues(transcodValues, idSource, idParentTemplate, idExtractor, isBegin, isEnd);
				} else if ("Templates".equalsIgnoreCase(saveType)) {
					transcodValueService.updateTemplatesTranscodValues(transcodValues, idParentTemplate, idExtractor, isBegin, isEnd);
				}				
				return Action.ok();
			}
		}		
	}
}
