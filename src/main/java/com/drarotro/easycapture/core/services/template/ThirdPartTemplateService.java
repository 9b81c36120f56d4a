/*
 * Reads and edits third-party templates and gathers those that belong to a buyer, all through the
 * three DAOs injected in the constructor. editIndex and deleteIndex both load the template through
 * get, change its list of extractors in memory and then save the whole template back. getFromBuyer
 * goes from the buyer to its document types, then to each type's third-party type, then to that
 * type's template, and returns each template only once.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.template.GenericThirdPartTemplateDAO;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import play.Logger;

/** Generic templates of the third-party types: the values that identify a third party. */
public class ThirdPartTemplateService {

	private static final Logger.ALogger logger = Logger.of(ThirdPartTemplateService.class);

	private final GenericThirdPartTemplateDAO templateDAO;
	private final BuyerDAO buyerDAO;
	private final DocumentTypeDAO documentTypeDAO;

	@Inject
	public ThirdPartTemplateService(GenericThirdPartTemplateDAO templateDAO, BuyerDAO buyerDAO, DocumentTypeDAO documentTypeDAO) {
		this.templateDAO = templateDAO;
		this.buyerDAO = buyerDAO;
		this.documentTypeDAO = documentTypeDAO;
	}

	/** The template of the type, or null. */
	public ThirdPartTemplate loadByThirdPartType(String thirdPartTypeID) {
		// A null type id returns null without querying the DAO.
		return thirdPartTypeID == null ? null : templateDAO.getByThirdPartType(thirdPartTypeID);
	}

	/** Replaces the index of the same id, or adds it; returns the saved template. */
	public ThirdPartTemplate editIndex(String templateID, DocIndexExtractor extractor, OBUser user) {
		ThirdPartTemplate template = get(templateID);
		TemplateLoader.put(template.getExtractors(), extractor);
		// The whole loaded template is saved, not just the index that was put.
		templateDAO.save(template);
		logger.info("Index " + extractor.getId() + " of third-party template " + templateID + " saved by " + OBUser.loginOf(user));
		return template;
	}

	public void deleteIndex(String templateID, String extractorID, OBUser user) {
		ThirdPartTemplate template = get(templateID);
		// removeIf returns true only when at least one extractor matched, so nothing is saved or
		// logged when the id is not found; Objects.equals also lets a null extractorID match
		// extractors whose id is null.
		if (template.getExtractors().removeIf(e -> Objects.equals(e.getId(), extractorID))) {
			templateDAO.save(template);
			logger.info("Index " + extractorID + " of third-party template " + templateID + " deleted by " + OBUser.loginOf(user));
		}
	}

	/** The templates of the third-party types of the buyer's document types. */
	public List<ThirdPartTemplate> getFromBuyer(String buyerID) {
		Buyer buyer = buyerDAO.getByID(buyerID);
		List<ThirdPartTemplate> templates = new ArrayList<>();
		// An unknown buyer, or one with no document types, gives an empty list rather than null.
		if (buyer != null && buyer.getDocTypes() != null) {
			for (String docTypeID : buyer.getDocTypes()) {
				DocumentType type = documentTypeDAO.getByID(docTypeID);
				// A document type that is unknown, or whose third-party type has no template, is
				// skipped.
				ThirdPartTemplate template = type != null ? loadByThirdPartType(type.getThirdPartTypeID()) : null;
				// Document types can share a third-party type, for example types A and B both
				// pointing to T; T's template is then added once, at the position of A, so the
				// list follows the order of the buyer's types without duplicates.
				if (template != null && templates.stream().noneMatch(t -> t.getId().equals(template.getId()))) {
					templates.add(template);
				}
			}
		}
		return templates;
	}

	private ThirdPartTemplate get(String templateID) {
		ThirdPartTemplate template = templateDAO.getByID(templateID);
		// Throwing here means editIndex and deleteIndex never work on a null template.
		if (template == null) {
			throw new IllegalArgumentException("Unknown third-party template " + templateID);
		}
		return template;
	}
}
