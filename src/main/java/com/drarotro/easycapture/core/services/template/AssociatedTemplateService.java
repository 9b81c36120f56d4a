package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.template.AssociatedTemplateDAO;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.DetailTemplate;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.external.SimilarityService;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateLoader;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import play.Logger;

/**
 * Templates of buyers and third parties (associated templates): copies of a generic template
 * (their parent) that one or several owners use. A buyer also lists its templates (DetailTemplate).
 */
public class AssociatedTemplateService {

	private static final Logger.ALogger logger = Logger.of(AssociatedTemplateService.class);
	/** Owner id of the generic templates. */
	public static final String GENERIC_OWNER = "CAPTURE_GENERIC_CONSTANT";

	private final AssociatedTemplateDAO templateDAO;
	private final BuyerDAO buyerDAO;
	private final ThirdPartDAO thirdPartDAO;
	private final SimilarityService similarityService;

	@Inject
	public AssociatedTemplateService(AssociatedTemplateDAO templateDAO, BuyerDAO buyerDAO, ThirdPartDAO thirdPartDAO, SimilarityService similarityService) {
		this.templateDAO = templateDAO;
		this.buyerDAO = buyerDAO;
		this.thirdPartDAO = thirdPartDAO;
		this.similarityService = similarityService;
	}

	/** The buyer's template made from the parent template, or null. */
	public Template loadIndexesByBuyer(Buyer buyer, String parentTemplateID) {
		return buyer == null || parentTemplateID == null ? null : templateDAO.getByOwnerAndParentID(buyer.getId(), parentTemplateID);
	}

	public Template loadIndexesByThirdPart(ThirdPart thirdPart, String parentTemplateID) {
		return thirdPart == null ? null : loadIndexesByThirdPart(thirdPart.getId(), parentTemplateID);
	}

	/** The third party's template made from the parent template, or null. */
	public Template loadIndexesByThirdPart(String thirdPartID, String parentTemplateID) {
		return thirdPartID == null || parentTemplateID == null ? null : templateDAO.getByOwnerAndParentID(thirdPartID, parentTemplateID);
	}

	public Iterable<Template> getTemplateByParentID(String parentID) {
		return templateDAO.getByParentID(parentID);
	}

	/** Saves the template for the owner (a buyer, or the generic owner) and lists it in the buyer. */
	public void createTemplate(String buyerID, Template template, OBUser user) {
		if (!template.getOwnerIDs().contains(buyerID)) {
			template.getOwnerIDs().add(buyerID);
		}
		templateDAO.save(template);
		if (template.getParentID() == null) {
			template.setParentID(template.getId());
			templateDAO.save(template);
		}
		linkBuyer(buyerID, template);
		logger.info("Template " + template.getId() + " created for " + buyerID + " by " + OBUser.loginOf(user));
	}

	/** Saves the edited template, keeping its stored owners. */
	public void editTemplate(String buyerID, Template template, OBUser user) {
		Template stored = templateDAO.getByID(template.getId());
		if (stored != null) {
			template.setOwnerIDs(stored.getOwnerIDs());
		} else if (!template.getOwnerIDs().contains(buyerID)) {
			template.getOwnerIDs().add(buyerID);
		}
		templateDAO.save(template);
		linkBuyer(buyerID, template);
		logger.info("Template " + template.getId() + " edited for " + buyerID + " by " + OBUser.loginOf(user));
	}

	/**
	 * Removes the owner's templates made from the given parent templates. A template other owners
	 * share is kept for them unless removeForEveryOwner.
	 */
	public void delete(String buyerID, List<String> parentTemplateIDs, boolean removeForEveryOwner) {
		for (String parentID : parentTemplateIDs) {
			Template template = templateDAO.getByOwnerAndParentID(buyerID, parentID);
			if (template != null) {
				template.getOwnerIDs().remove(buyerID);
				if (removeForEveryOwner || template.getOwnerIDs().isEmpty()) {
					template.getOwnerIDs().forEach(o -> unlinkBuyer(o, parentID));
					templateDAO.delete(template.getId());
				} else {
					templateDAO.save(template);
				}
			}
			unlinkBuyer(buyerID, parentID);
		}
	}

	/** The destination buyer uses the template the source buyer has for this parent template. */
	public void shareBuyerTemplates(String buyerSource, String buyerDestination, String templateParentID) {
		Template template = templateDAO.getByOwnerAndParentID(buyerSource, templateParentID);
		if (template == null) {
			throw new IllegalArgumentException("Buyer " + buyerSource + " has no template " + templateParentID);
		}
		if (!template.getOwnerIDs().contains(buyerDestination)) {
			delete(buyerDestination, List.of(templateParentID), false);
			template.getOwnerIDs().add(buyerDestination);
			templateDAO.save(template);
			linkBuyer(buyerDestination, template);
		}
	}

	/** The buyer gets its own copy of the template it shared. */
	public void unShareBuyerTemplates(String buyerID, String templateParentID) {
		Template template = templateDAO.getByOwnerAndParentID(buyerID, templateParentID);
		if (template != null && template.getOwnerIDs().size() > 1) {
			linkBuyer(buyerID, detach(template, buyerID));
		}
	}

	public boolean isShared(String templateID) {
		Template template = templateDAO.getByID(templateID);
		return template != null && template.getOwnerIDs().size() > 1;
	}

	/** The owners of the second template use the first one; the second is removed. Returns the kept id, or null. */
	public String shareTemplate(String mainTemplateId, String templateToMerge) {
		Template main = templateDAO.getByID(mainTemplateId);
		Template other = templateDAO.getByID(templateToMerge);
		if (main == null || other == null) {
			return null;
		}
		other.getOwnerIDs().stream().filter(o -> !main.getOwnerIDs().contains(o)).forEach(main.getOwnerIDs()::add);
		templateDAO.save(main);
		templateDAO.delete(other.getId());
		return main.getId();
	}

	/** The third party gets its own copy of the shared template; returns the id of the copy, or null. */
	public String unshareTemplate(String thirdPartID, String sharedTemplateID) {
		Template template = templateDAO.getByID(sharedTemplateID);
		if (template == null || !template.getOwnerIDs().contains(thirdPartID)) {
			return null;
		}
		if (template.getOwnerIDs().size() == 1) {
			return template.getId();
		}
		return detach(template, thirdPartID).getId();
	}

	/**
	 * Templates of the same parent used by other third parties, best first by similarity of the
	 * third party's name; the template given (templateID, may be null) is left out.
	 */
	public List<Template> getSuggestedTemplate(String thirdPartName, String templateID, String idParentTemplate, OBUser user, int limit) {
		List<Template> candidates = StreamSupport.stream(templateDAO.getByParentID(idParentTemplate).spliterator(), false)
				.filter(t -> !t.getId().equals(templateID)).collect(Collectors.toList());
		return candidates.stream()
				.sorted(Comparator.comparingDouble((Template t) -> t.getOwnerIDs().stream().map(thirdPartDAO::getByID).filter(Objects::nonNull)
						.mapToDouble(tp -> similarityService.calculateTextSimilarity(lower(thirdPartName), lower(tp.getName()))).max().orElse(-1)).reversed())
				.filter(t -> t.getOwnerIDs().stream().anyMatch(o -> thirdPartDAO.getByID(o) != null))
				.limit(Math.max(0, limit)).collect(Collectors.toList());
	}

	private static String lower(String s) {
		return s == null ? null : s.toLowerCase();
	}

	/** Removes the owner from the shared template and saves a copy for it alone. */
	private Template detach(Template template, String ownerID) {
		template.getOwnerIDs().remove(ownerID);
		templateDAO.save(template);
		Template copy = template.copy();
		copy.setOwnerIDs(new ArrayList<>(List.of(ownerID)));
		templateDAO.save(copy);
		return copy;
	}

	private void linkBuyer(String buyerID, Template template) {
		Buyer buyer = GENERIC_OWNER.equals(buyerID) ? null : buyerDAO.getByID(buyerID);
		if (buyer != null) {
			buyer.getTemplates().removeIf(d -> Objects.equals(d.getParentID(), template.getParentID()));
			buyer.getTemplates().add(new DetailTemplate(template.getId(), template.getParentID(), template.getDocumentType()));
			buyerDAO.save(buyer);
		}
	}

	private void unlinkBuyer(String buyerID, String parentID) {
		Buyer buyer = GENERIC_OWNER.equals(buyerID) ? null : buyerDAO.getByID(buyerID);
		if (buyer != null && buyer.getTemplates().removeIf(d -> Objects.equals(d.getParentID(), parentID))) {
			buyerDAO.save(buyer);
		}
	}
}
