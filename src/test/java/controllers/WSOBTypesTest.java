/*
 * Checks the type controller with the system user on every request, reusing the JSON, body and
 * name helpers of WSThirdPartsTest, so its single-quote rule applies here too. One test saves a
 * supplier third-part type, an invoice document type linked to it and a ledger type, then reads
 * them back with the default document type. The other shows that deletions run in the background
 * behind each service's progression indicator: a second document-type deletion is refused while
 * one is marked as running. Once finished, a deletion also clears the templates, the type links
 * and the buyer entries that used the type.
 */
package controllers;

import static controllers.WSThirdPartsTest.body;
import static controllers.WSThirdPartsTest.json;
import static controllers.WSThirdPartsTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.DetailTemplate;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.ThirdPartTypeService;
import com.drarotro.easycapture.core.services.document.DocumentTypeService;
import com.drarotro.easycapture.core.services.template.ThirdPartTemplateService;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateDao;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import models.request.OBObjectID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.Application;
import play.mvc.Http;
import testsupport.TestApp;

/** Document, third-part and ledger types through WSOBTypes, with the user already on the request. */
public class WSOBTypesTest {

	private static Application app;
	private static WSOBTypes ws;

	@BeforeClass
	public static void start() {
		app = TestApp.start();
		ws = app.injector().instanceOf(WSOBTypes.class);
	}

	@AfterClass
	public static void stop() {
		TestApp.stop(app);
	}

	static String id(JsonNode node) {
		return node.get("id").asText();
	}

	@Test
	public void typesAreSavedListedAndOneIsTheDefault() {
		// Saving a third-part type also creates a third-part template for it.
		String supplier = id(body(ws.saveThirdPartType(json("{'name': 'Supplier'}"))));
		assertNotNull(app.injector().instanceOf(ThirdPartTemplateService.class).loadByThirdPartType(supplier));
		String invoice = id(body(ws.saveDocumentType(json("{'name': 'Invoice', 'thirdPartTypeID': '" + supplier + "'}"))));
		body(ws.saveLedgerType(json("{'name': 'Purchases'}")));
		// Setting the default answers with the id; a third-part type id is refused with 500, and a
		// text body on a save gives 400.
		assertEquals(invoice, contentAsString(ws.changeDefaultDocType(invoice)));
		assertEquals(500, ws.changeDefaultDocType(supplier).status());
		assertEquals(400, ws.saveLedgerType(TestApp.as(OBUser.getSystemUser(), fakeRequest("POST", "/").bodyText("x"))).status());

		// Each list must hold exactly the one name saved above.
		JsonNode types = body(ws.getOBTypes());
		assertEquals(List.of("Invoice"), names(types.get("documentTypes")));
		assertEquals(List.of("Supplier"), names(types.get("thirdPartTypes")));
		assertEquals(List.of("Purchases"), names(types.get("ledgerTypes")));
		assertEquals(invoice, types.get("defaultDocumentType").asText());
	}

	@Test
	public void aDeletedTypeLeavesItsTemplatesAndUsersInTheBackgroundOneDeletionAtATime() throws Exception {
		String customer = id(body(ws.saveThirdPartType(json("{'name': 'Customer'}"))));
		String credit = id(body(ws.saveDocumentType(json("{'name': 'Credit note', 'thirdPartTypeID': '" + customer + "'}"))));
		Template generic = new Template();
		generic.setDocumentType(credit);
		TemplateDao templates = app.injector().instanceOf(TemplateDao.class);
		templates.save(generic);
		Buyer buyer = new Buyer();
		buyer.setDocTypes(new java.util.ArrayList<>(List.of(credit)));
		buyer.getTemplates().add(new DetailTemplate(null, generic.getId(), credit));
		BuyerDAO buyers = app.injector().instanceOf(BuyerDAO.class);
		buyers.save(buyer);

		// Marking the indicator as started makes it report a running deletion, so
		// deleteDocumentType throws instead of returning. forceProgressionToReset clears the mark
		// so the real deletion below can run.
		Http.Request request = TestApp.as(OBUser.getSystemUser(), fakeRequest("DELETE", "/"));
		DocumentTypeService documentTypes = app.injector().instanceOf(DocumentTypeService.class);
		ProgressionIndicator indicator = documentTypes.getProgressionIndicator();
		indicator.start(1);
		try {
			ws.deleteDocumentType(request, new OBObjectID(credit));
			fail("a second deletion started while one runs");
		} catch (OBAlreadyProcessingException expected) {
		}
		documentTypes.forceProgressionToReset();

		// Removing the third-part type deletes its template and unlinks the document type.
		ws.deleteThirdPartType(request, new OBObjectID(customer));
		await(app.injector().instanceOf(ThirdPartTypeService.class).getProgressionIndicator());
		assertNull(app.injector().instanceOf(ThirdPartTemplateService.class).loadByThirdPartType(customer));
		assertNull(documentTypes.getByID(credit).getThirdPartTypeID());

		// Removing the document type also deletes its generic template and empties the buyer's doc
		// types and templates.
		ws.deleteDocumentType(request, new OBObjectID(credit));
		await(indicator);
		assertNull(documentTypes.getByID(credit));
		assertNull(templates.getByID(generic.getId()));
		assertTrue(buyers.getByID(buyer.getId()).getDocTypes().isEmpty());
		assertTrue(buyers.getByID(buyer.getId()).getTemplates().isEmpty());
	}

	/**
	 * Polls at most 100 times with 50 ms sleeps, about 5 seconds, then fails if the indicator
	 * still reports progress.
	 */
	private static void await(ProgressionIndicator indicator) throws InterruptedException {
		for (int i = 0; i < 100 && indicator.isInProgress(); i++) {
			Thread.sleep(50);
		}
		assertTrue(!indicator.isInProgress());
	}
}
