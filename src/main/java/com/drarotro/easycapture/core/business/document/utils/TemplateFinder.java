/*
 * Picks a template for a document by scoring its buyer's template keywords against the document's
 * zoned words, then loading the first scored template id that the buyer has. The buyer is re-read
 * from storage when possible, and a missing buyer, keyword list or loadable template yields null.
 */
package com.drarotro.easycapture.core.business.document.utils;

import com.drarotro.beehive.engine.BeeHiveEngine;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.keyword.TemplateKeyword;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;

/**
 * Recognises the template of a document: the buyer's template whose keywords are best found on
 * the document, in their zones (BeeHiveEngine). Null when the document has no buyer or no keyword
 * of its buyer's templates is found.
 */
public class TemplateFinder {

	private final BeeHiveEngine beeHiveEngine;
	private final BuyerDAO buyerDAO;
	private final AssociatedTemplateService associatedTemplateService;

	@Inject
	public TemplateFinder(BeeHiveEngine beeHiveEngine, BuyerDAO buyerDAO, AssociatedTemplateService associatedTemplateService) {
		this.beeHiveEngine = beeHiveEngine;
		this.buyerDAO = buyerDAO;
		this.associatedTemplateService = associatedTemplateService;
	}

	public Template apply(RDocument rdocument, DocumentBean bean) {
		// Only rdocument is null-checked here; bean itself must not be null.
		if (rdocument == null || bean.getBuyer() == null) {
			return null;
		}
		Buyer stored = buyerDAO.getByID(bean.getBuyer().getId());
		// The stored buyer is preferred for its keywords; the bean's own buyer is the fallback
		// when none is stored.
		Buyer buyer = stored != null ? stored : bean.getBuyer();
		List<TemplateKeyword> keywords = buyer.getKeywords();
		if (keywords == null || keywords.isEmpty()) {
			return null;
		}
		Map<Object, Double> scores = beeHiveEngine.applyWeightedZone(rdocument.getZonedWords(), keywords.stream(), TemplateKeyword::getTemplateID,
				TemplateKeyword::getKeyword, TemplateKeyword::getZone);
		// Ids are tried in the map's iteration order, and the first one that loads a template
		// wins.
		for (Object parentID : scores.keySet()) {
			// Keys come from TemplateKeyword::getTemplateID, hence the cast.
			Template template = associatedTemplateService.loadIndexesByBuyer(buyer, (String) parentID);
			if (template != null) {
				return template;
			}
		}
		return null;
	}
}
