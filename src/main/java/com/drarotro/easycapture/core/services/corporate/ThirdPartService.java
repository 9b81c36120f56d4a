package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.template.AssociatedTemplateDAO;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.model.part.AThirdPart;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.value.AValueInfo;
import com.drarotro.easycapture.core.model.part.value.DetectedValueInfo;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.external.SimilarityService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateDao;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import play.Logger;

/** The third parts of the buyers: pages, autocomplete, matching on detected values and names, and their own templates. */
public class ThirdPartService {

	private static final Logger.ALogger logger = Logger.of(ThirdPartService.class);
	/** A name is similar above this text similarity, as in the third-part finder. */
	static final double SIMILARITY_THRESHOLD = 0.75;
	/** In a path parameter, "no value". */
	private static final String NONE = "_";

	private final ThirdPartDAO thirdPartDAO;
	private final BuyerDAO buyerDAO;
	private final DocumentTypeDAO documentTypeDAO;
	private final TemplateDao templateDao;
	private final AssociatedTemplateDAO associatedTemplateDAO;
	private final TemplateLoader templateLoader;
	private final SimilarityService similarityService;

	@Inject
	public ThirdPartService(ThirdPartDAO thirdPartDAO, BuyerDAO buyerDAO, DocumentTypeDAO documentTypeDAO, TemplateDao templateDao,
							AssociatedTemplateDAO associatedTemplateDAO, TemplateLoader templateLoader, SimilarityService similarityService) {
		this.thirdPartDAO = thirdPartDAO;
		this.buyerDAO = buyerDAO;
		this.documentTypeDAO = documentTypeDAO;
		this.templateDao = templateDao;
		this.associatedTemplateDAO = associatedTemplateDAO;
		this.templateLoader = templateLoader;
		this.similarityService = similarityService;
	}

	/** The third part, or null. */
	public ThirdPart getThirdPartById(String id) {
		return thirdPartDAO.getByID(id);
	}

	/** A page (from 0; limit 0: all) of the buyer's third parts of the type ("_": any), by name. */
	public List<ThirdPart> getThirdPartByBuyer(String buyerID, int limit, int page, String thirdPartTypeID) {
		return Lists.newArrayList(thirdPartDAO.getPageByBuyerID(buyerID, given(thirdPartTypeID), null, limit, page));
	}

	/**
	 * The buyer's third parts whose name starts with (START_WITH) or contains (CONTAINS) the text, case ignored, by
	 * name, at most nbMax ("_": no limit). The type may be given as a third-part type or as a document type.
	 */
	public List<ThirdPart> getThirdPartsByAutocomplete(String buyerID, String text, String nbMax, Autocomplete.SearchMode searchMode, String typeID) {
		int max = given(nbMax) == null ? 0 : Integer.parseInt(nbMax.trim());
		String pattern = null;
		if (given(text) != null) {
			pattern = (searchMode == Autocomplete.SearchMode.CONTAINS ? "" : "^") + Pattern.quote(text);
		}
		DocumentType documentType = documentTypeDAO.getByID(typeID);
		String thirdPartTypeID = documentType != null ? documentType.getThirdPartTypeID() : given(typeID);
		return Lists.newArrayList(thirdPartDAO.getPageByBuyerID(buyerID, thirdPartTypeID, pattern, max, 0));
	}

	/** Inserts or updates the third part; a new one gets its id. */
	public ThirdPart addThirdPart(ThirdPart thirdPart) {
		thirdPartDAO.save(thirdPart);
		return thirdPart;
	}

	public void saveThirdPart(ThirdPart thirdPart) {
		thirdPartDAO.save(thirdPart);
	}

	/** The buyer's third part with this corporate number, or null (also when no number is given). */
	public ThirdPart getThirdPartByBuyerIdAndCorporateAccountNumber(String buyerID, String corporateNumber) {
		if (buyerID == null || corporateNumber == null || corporateNumber.isEmpty()) {
			return null;
		}
		return thirdPartDAO.getByBuyerIDAndCorporateNumber(buyerID, corporateNumber);
	}

	/**
	 * Deletes the third part: permanently it is removed, otherwise it is kept in STANDBY. False when there is no such
	 * third part.
	 */
	public boolean removeThirdPart(String id, boolean deletePermanently) throws UnknownHostException {
		ThirdPart thirdPart = thirdPartDAO.getByID(id);
		if (thirdPart == null) {
			return false;
		}
		if (deletePermanently) {
			thirdPartDAO.delete(id);
		} else {
			thirdPart.setStatus(AThirdPart.STATUS_CORPORATE.STANDBY);
			thirdPartDAO.save(thirdPart);
		}
		return true;
	}

	public void updateThirdPartStatusByBuyer(String buyerID, AThirdPart.STATUS_CORPORATE status) {
		thirdPartDAO.setStatusByBuyerID(buyerID, status);
	}

	public void updateDiscountRateGeneration(List<String> buyerIDs, boolean applyDiscountRate) {
		if (buyerIDs != null && !buyerIDs.isEmpty()) {
			thirdPartDAO.setApplyDiscountRateByBuyerIDs(buyerIDs, applyDiscountRate);
		}
	}

	/** The buyer's third parts of the type that hold a value for one of the indexes detected. */
	public Iterable<ThirdPart> getThirdPartsByBuyerAndDifferentValue(String buyerID, List<DetectedValueInfo> values, String thirdPartTypeID) {
		return withValueFor(thirdPartDAO.getByBuyerID(buyerID), values, thirdPartTypeID);
	}

	/** The shared third parts of the type, of the buyers that share theirs, that hold a value for one of the indexes detected. */
	public Iterable<ThirdPart> getSharableThirdPartsByBuyerAndDifferentValue(List<DetectedValueInfo> values, String thirdPartTypeID) {
		Set<String> buyerIDs = StreamSupport.stream(buyerDAO.getShareableBuyers().spliterator(), false).map(Buyer::getId).collect(Collectors.toSet());
		return withValueFor(thirdPartDAO.getSharedByType(thirdPartTypeID), values, thirdPartTypeID).stream()
				.filter(t -> buyerIDs.contains(t.getBuyerID())).collect(Collectors.toList());
	}

	/**
	 * The buyer's third part whose name is the most similar to this one (above the similarity threshold), among those
	 * of the third-part type of the template's document type when it is known; null when none is similar enough.
	 */
	public ThirdPart getBestSimilarThirdPart(String name, String templateID, String buyerID) {
		if (name == null || buyerID == null) {
			return null;
		}
		String thirdPartTypeID = thirdPartTypeOf(templateID);
		ThirdPart best = null;
		double bestScore = SIMILARITY_THRESHOLD;
		for (ThirdPart candidate : thirdPartDAO.getByBuyerID(buyerID)) {
			if (candidate.getName() == null || (thirdPartTypeID != null && !thirdPartTypeID.equals(candidate.getThirdPartTypeID()))) {
				continue;
			}
			double score = similarityService.calculateTextSimilarity(name.toLowerCase(), candidate.getName().toLowerCase());
			if (score > bestScore) {
				best = candidate;
				bestScore = score;
			}
		}
		return best;
	}

	/** The third parts that use the same template as this one for the parent template (this one included). */
	public Iterable<ThirdPart> getAllThirdPartLinksTogether(ThirdPart thirdPart, String parentTemplateID) {
		Template template = associatedTemplateDAO.getByOwnerAndParentID(thirdPart.getId(), parentTemplateID);
		if (template == null) {
			return Collections.singletonList(thirdPart);
		}
		List<ThirdPart> linked = template.getOwnerIDs().stream().map(thirdPartDAO::getByID).filter(Objects::nonNull).collect(Collectors.toList());
		if (linked.stream().noneMatch(t -> Objects.equals(t.getId(), thirdPart.getId()))) {
			linked.add(thirdPart);
		}
		return linked;
	}

	/** The third part's template (template or parent template id) gets back the indexes of its source; false when it can't. */
	public boolean resetCustomizedIndexZone(String templateID, OBUser user, String thirdPartID) {
		try {
			templateLoader.resetThirdPartTemplate(thirdPartID, parentOf(templateID));
			logger.info("Indexes of third part " + thirdPartID + " reset by " + OBUser.loginOf(user));
			return true;
		} catch (OBIndexException e) {
			logger.warn(e.getMessage());
			return false;
		}
	}

	/** One index of the third part's template gets back its definition in the source template; false when it can't. */
	public boolean resetOneCustomizedIndexZone(String templateID, OBUser user, String thirdPartID, String indexID) {
		String parentID = parentOf(templateID);
		Template template = associatedTemplateDAO.getByOwnerAndParentID(thirdPartID, parentID);
		Template source = templateLoader.sourceOf(thirdPartDAO.getByID(thirdPartID), parentID);
		if (template == null || source == null) {
			return false;
		}
		DocIndexExtractor original = source.copy().getExtractors().stream().filter(e -> Objects.equals(e.getId(), indexID)).findFirst().orElse(null);
		List<DocIndexExtractor> extractors = template.getExtractors();
		for (int i = 0; original != null && i < extractors.size(); i++) {
			if (Objects.equals(extractors.get(i).getId(), indexID)) {
				extractors.set(i, original);
				associatedTemplateDAO.save(template);
				logger.info("Index " + indexID + " of third part " + thirdPartID + " reset by " + OBUser.loginOf(user));
				return true;
			}
		}
		return false;
	}

	/** The parent of an associated template; any other id is taken as a parent (generic) template id. */
	private String parentOf(String templateID) {
		Template template = associatedTemplateDAO.getByID(templateID);
		return template != null && template.getParentID() != null ? template.getParentID() : templateID;
	}

	/** The third-part type of the document type of the template (associated or generic), or null. */
	private String thirdPartTypeOf(String templateID) {
		Template template = associatedTemplateDAO.getByID(templateID);
		if (template == null) {
			template = templateDao.getByID(templateID);
		}
		DocumentType type = template == null ? null : documentTypeDAO.getByID(template.getDocumentType());
		return type == null ? null : type.getThirdPartTypeID();
	}

	private static List<ThirdPart> withValueFor(Iterable<ThirdPart> thirdParts, List<DetectedValueInfo> values, String thirdPartTypeID) {
		Set<String> indexIDs = values == null ? Set.of() : values.stream().filter(Objects::nonNull).map(AValueInfo::getId).filter(Objects::nonNull)
				.collect(Collectors.toSet());
		return StreamSupport.stream(thirdParts.spliterator(), false)
				.filter(t -> thirdPartTypeID == null || thirdPartTypeID.equals(t.getThirdPartTypeID()))
				.filter(t -> t.getValues().stream().anyMatch(v -> v != null && !v.isEmpty() && indexIDs.contains(v.getId())))
				.collect(Collectors.toList());
	}

	private static String given(String value) {
		return value == null || value.trim().isEmpty() || NONE.equals(value.trim()) ? null : value;
	}
}
