/*
 * Play controller for reading, deleting and extending one buyer's analytical breakdown, each
 * endpoint guarded by BasicAuthenticationAction. Each endpoint reads the authenticated OBUser from
 * the request attributes under OBAttrs.USER and checks canAccessBuyer on the buyer id before
 * calling AnalyticalBreakDownService. BuyerService is used only by the add endpoint, to confirm
 * that the buyer exists.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.AnalyticalBreakDownService;
import com.drarotro.easycapture.core.services.corporate.BuyerService;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.OBAttrs;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

public class WSAnalyticalBreakdown  extends Controller {
	private final BuyerService buyerService;
	private final AnalyticalBreakDownService analyticalBreakDownService;



	@Inject
	public WSAnalyticalBreakdown(BuyerService buyerService, AnalyticalBreakDownService analyticalBreakDownService) {
		this.buyerService = buyerService;
		this.analyticalBreakDownService = analyticalBreakDownService;
	}

	/**
	 * 	Get the Analytical BreakDown of one Buyer
	 * @param pBuyerID
	 * @return Ok with the analytical breakdown(JSON), if not null.
	 *  "" when there is no ventilation
	 * error when we have a bad request
	 */
	@With(BasicAuthenticationAction.class)
	public Result getAnalyticalBreakdown(Http.Request request, OBObjectID pBuyerID) {
		// The user is read with no null check, so this relies on BasicAuthenticationAction having
		// stored it under OBAttrs.USER.
		OBUser user = request.attrs().get(OBAttrs.USER);

		// A buyer the user may not access is answered with status 500 and "Buyer not found", the
		// same reply the add endpoint gives for a buyer that does not exist.
		if(!user.canAccessBuyer(pBuyerID.getId())) {
			return internalServerError("Buyer not found");
		}
		AAnalyticalBreakdown analyticalBreakdown = analyticalBreakDownService.getAnalyticalBreakDownByBuyer(pBuyerID.getId());
		if(analyticalBreakdown != null)
			return ok(Json.toJson(analyticalBreakdown));
		// A 200 with an empty body means the service found no breakdown for this buyer, so callers
		// must test for an empty body before parsing JSON.
		return ok("");
	}

	/**
	 * 	Remove an Analytical BreakDown of one Buyer
	 * @param pBuyerID
	 * @return Ok with the number of deleted elements
	 * error when we have a bad request
	 */
	@With(BasicAuthenticationAction.class)
	public Result removeBuyerAnalyticalBreakdown(Http.Request request, OBObjectID pBuyerID) {
		OBUser user = request.attrs().get(OBAttrs.USER);

		if(!user.canAccessBuyer(pBuyerID.getId())) {
			return internalServerError("Buyer not found");
		}
		// The service's delete count is returned as plain text, for example "0" when nothing was
		// removed.
		return ok(Long.toString(analyticalBreakDownService.deleteAnalyticalBreakDownForBuyer(pBuyerID.getId())));
	}

	/**
	 * 	Add part to an Analytical BreakDown of one Buyer
	 * @param pBuyerID
	 * @return Ok if not null; error id we have a bad request
	 */
	@With(BasicAuthenticationAction.class)
	public Result addAnalyticalBreakdownPartToBuyer(Http.Request request, OBObjectID pBuyerID) {
		JsonNode json = request.body().asJson();
		AVentilateGrid ventilatedGrid = null;
		Section[] section = null;
		String planName = null;
		String planCode = null;
		String ventilationClass = null;
		boolean mandatory = false;
		GroupSectionDetails groupSectionDetails = null;

		if (json == null) {
			return badRequest("Expecting Json data");
		}
		// Every field is optional: each is read only when WSAccounts.isEmpty reports its node as
		// non-empty, and otherwise it stays null and is passed to the service as null. Sub-objects
		// are converted with Json.fromJson before any access check, so a malformed ventilateGrid,
		// groupSectionDetails or section array fails here.
		if(!WSAccounts.isEmpty(json.get("ventilateGrid"))) {
			ventilatedGrid = Json.fromJson(json.get("ventilateGrid"), AVentilateGrid.class);
		}
		if(!WSAccounts.isEmpty(json.get("groupSectionDetails"))) {
			groupSectionDetails = Json.fromJson(json.get("groupSectionDetails"), GroupSectionDetails.class);
		}
		if(!WSAccounts.isEmpty(json.get("section"))) {
			// The section value must be a JSON array, because it is mapped to Section[].
			section = Json.fromJson(json.get("section"),Section[].class);
		}
		if(!WSAccounts.isEmpty(json.get("planName"))) {
			planName = json.get("planName").asText();
		}
		if(!WSAccounts.isEmpty(json.get("planCode"))) {
			planCode = json.get("planCode").asText();
		}
		if(!WSAccounts.isEmpty(json.get("ventilationClass"))) {
			ventilationClass = json.get("ventilationClass").asText();
		}
		// mandatory is tested only for presence, not with isEmpty, so an explicit false is kept, a
		// missing key leaves false, and other values go through Jackson's asBoolean coercion (the
		// text "true" gives true).
		if(json.get("mandatory") != null ) {
			mandatory = json.get("mandatory").asBoolean();
		}

		OBUser user = request.attrs().get(OBAttrs.USER);
		// The buyer is looked up before the access check, so a missing buyer and a denied user
		// both end in the same 500 reply.
		Buyer buyer = buyerService.getBuyerByID(pBuyerID.getId());
		if(!user.canAccessBuyer(pBuyerID.getId()) || buyer == null) {
			return internalServerError("Buyer not found");
		}

		// The reply is always "OK" once the service call returns; the service's own outcome is not
		// inspected.
		analyticalBreakDownService.addAnalyticalBreakdownPartToBuyer(pBuyerID.getId(),ventilationClass, planName, planCode, mandatory, groupSectionDetails, section, ventilatedGrid);
		return ok("OK");
	}
}
