package com.drarotro.easycapture.core.services.keyword;

import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.keyword.TemplateKeyword;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The keywords a buyer gave each of its templates (kept in the buyer, by parent template id): they
 * tell which template a document of the buyer follows.
 */
public class TemplateKeywordService {

	private final BuyerDAO buyerDAO;

	@Inject
	public TemplateKeywordService(BuyerDAO buyerDAO) {
		this.buyerDAO = buyerDAO;
	}

	/** Removes the keywords of the template from the buyer, or from every buyer for a generic template. */
	public void deleteKeywordsFromParentID(String buyerID, String parentTemplateID) {
		Iterable<Buyer> buyers = AssociatedTemplateService.GENERIC_OWNER.equals(buyerID) ? buyerDAO.getAll() : Collections.singletonList(buyerDAO.getByID(buyerID));
		for (Buyer buyer : buyers) {
			if (buyer != null && buyer.getKeywords().removeIf(k -> parentTemplateID.equals(k.getTemplateID()))) {
				buyerDAO.save(buyer);
			}
		}
	}

	/** Replaces the buyer's keywords of the template. */
	public void updateBuyerKeyword(String buyerID, String templateID, List<TemplateKeyword> keywords) {
		Buyer buyer = buyerDAO.getByID(buyerID);
		if (buyer == null) {
			throw new IllegalArgumentException("Unknown buyer " + buyerID);
		}
		buyer.getKeywords().removeIf(k -> templateID.equals(k.getTemplateID()));
		keywords.forEach(k -> k.setTemplateID(templateID));
		buyer.getKeywords().addAll(keywords);
		buyerDAO.save(buyer);
	}

	public List<TemplateKeyword> getKeywordsByTemplateID(String buyerID, String templateID) {
		Buyer buyer = buyerDAO.getByID(buyerID);
		if (buyer == null) {
			return Collections.emptyList();
		}
		return buyer.getKeywords().stream().filter(k -> templateID.equals(k.getTemplateID())).collect(Collectors.toList());
	}
}
