package com.drarotro.easycapture.core.services.keyword;

import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.keyword.ThirdPartKeyword;
import com.drarotro.easycapture.core.model.part.keyword.ThirdPartKeywords;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/** The keywords (read from their keyword values) that identify third parties on documents. */
public class ThirdPartKeywordService {

	private final ThirdPartDAO thirdPartDAO;

	@Inject
	public ThirdPartKeywordService(ThirdPartDAO thirdPartDAO) {
		this.thirdPartDAO = thirdPartDAO;
	}

	/** The keywords of the buyer's third parts, or null when they have none. */
	public ThirdPartKeywords getKeywordsByBuyerId(String buyerId) {
		List<ThirdPartKeyword> keywords = keywordsOf(thirdPartDAO.getByBuyerID(buyerId));
		return keywords.isEmpty() ? null : new ThirdPartKeywords(buyerId, keywords);
	}

	/** The keywords of the shared third parts of the type. */
	public List<ThirdPartKeyword> getAllShareableKeywords(String thirdPartTypeID) {
		return keywordsOf(thirdPartDAO.getSharedByType(thirdPartTypeID));
	}

	private static List<ThirdPartKeyword> keywordsOf(Iterable<ThirdPart> thirdParts) {
		List<ThirdPartKeyword> keywords = new ArrayList<>();
		for (ThirdPart thirdPart : thirdParts) {
			for (ThirdPartKeyword k : thirdPart.getKeywords()) {
				k.setThirdPartTypeID(thirdPart.getThirdPartTypeID());
				keywords.add(k);
			}
		}
		return keywords;
	}
}
