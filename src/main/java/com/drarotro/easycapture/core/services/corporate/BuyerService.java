package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.common.SharedVariables;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.template.AssociatedTemplateDAO;
import com.drarotro.easycapture.core.input.InputWay;
import com.drarotro.easycapture.core.input.LocalFolderInputWay;
import com.drarotro.easycapture.core.model.exceptions.OBSimilarObjectException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.DetailTemplate;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;

import java.io.File;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import play.Logger;

/**
 * The buyers. Adding, changing or removing one notifies the folder watchers through SharedVariables ("BUYER_ADDED"
 * when its folders were only added to, "BUYER_REMOVED" when some may be gone).
 */
public class BuyerService {

	private static final Logger.ALogger logger = Logger.of(BuyerService.class);
	public static final String BUYER_ADDED = "BUYER_ADDED";
	public static final String BUYER_REMOVED = "BUYER_REMOVED";

	private final BuyerDAO buyerDAO;
	private final AssociatedTemplateDAO associatedTemplateDAO;
	private final AssociatedTemplateService associatedTemplateService;

	@Inject
	public BuyerService(BuyerDAO buyerDAO, AssociatedTemplateDAO associatedTemplateDAO, AssociatedTemplateService associatedTemplateService) {
		this.buyerDAO = buyerDAO;
		this.associatedTemplateDAO = associatedTemplateDAO;
		this.associatedTemplateService = associatedTemplateService;
	}

	/** The buyer, or null. */
	public Buyer getBuyerByID(String id) {
		return buyerDAO.getByID(id);
	}

	/** Any stored buyer, or null when there is none. */
	public Buyer getOneBuyer() {
		Iterator<Buyer> buyers = buyerDAO.getAll().iterator();
		return buyers.hasNext() ? buyers.next() : null;
	}

	public Iterable<Buyer> getAllBuyers() {
		return buyerDAO.getAll();
	}

	/** The buyers the user may access. */
	public List<Buyer> getAllBuyers(OBUser user) {
		return StreamSupport.stream(buyerDAO.getAll().spliterator(), false).filter(b -> user != null && user.canAccessBuyer(b.getId()))
				.collect(Collectors.toList());
	}

	/** The buyers that take their documents from this folder (a local path, or a DMS folder id); never null. */
	public List<Buyer> getBuyerByPath(String path) {
		List<Buyer> buyers = new ArrayList<>();
		if (path != null) {
			for (Buyer buyer : buyerDAO.getAll()) {
				if (buyer.getInputWays().stream().anyMatch(in -> samePath(in, path))) {
					buyers.add(buyer);
				}
			}
		}
		return buyers;
	}

	/** Stores the buyer as it is. */
	public void editBuyer(Buyer buyer) {
		buyerDAO.save(buyer);
	}

	/**
	 * Adds or changes the buyer and returns its id; refused when another buyer has the same name (ignoring case and
	 * surrounding spaces).
	 */
	public String addEditBuyer(Buyer buyer, OBUser user) throws OBSimilarObjectException {
		String name = buyer.getName() == null ? "" : buyer.getName().trim();
		for (Buyer other : buyerDAO.getAll()) {
			if (!Objects.equals(other.getId(), buyer.getId()) && other.getName() != null && other.getName().trim().equalsIgnoreCase(name)) {
				throw new OBSimilarObjectException("A buyer named " + other.getName() + " already exists: " + other.getId());
			}
		}
		Buyer stored = buyer.getId() == null ? null : buyerDAO.getByID(buyer.getId());
		buyerDAO.save(buyer);
		Set<String> paths = buyer.getInputWays().stream().map(InputWay::getPath).collect(Collectors.toSet());
		boolean onlyAdded = stored == null || stored.getInputWays().stream().map(InputWay::getPath).allMatch(paths::contains);
		SharedVariables.getInstance().notifyObserversByUs(onlyAdded ? BUYER_ADDED : BUYER_REMOVED);
		logger.info("Buyer " + buyer.getId() + (stored == null ? " added" : " changed") + " by " + OBUser.loginOf(user));
		return buyer.getId();
	}

	/** Removes the buyer and its part in the templates it uses. */
	public void removeBuyer(Buyer buyer) throws UnknownHostException, DaoDatabaseException {
		List<String> parentIDs = buyer.getTemplates().stream().map(DetailTemplate::getParentID).filter(Objects::nonNull).collect(Collectors.toList());
		associatedTemplateService.delete(buyer.getId(), parentIDs, false);
		buyerDAO.delete(buyer.getId());
		SharedVariables.getInstance().notifyObserversByUs(BUYER_REMOVED);
		logger.info("Buyer " + buyer.getId() + " removed");
	}

	/** Adds to the buyer (not stored) the document types of its templates. */
	public void completeTemplatesBuyer(Buyer buyer) {
		if (buyer == null) {
			return;
		}
		for (DetailTemplate detail : buyer.getTemplates()) {
			if (detail.getDocumentType() != null && !buyer.getDocTypes().contains(detail.getDocumentType())) {
				buyer.getDocTypes().add(detail.getDocumentType());
			}
		}
	}

	/** True when more than one buyer uses the template. */
	public boolean checkIfBuyerTemplateIsShared(String templateID) {
		Template template = associatedTemplateDAO.getByID(templateID);
		return template != null && template.getOwnerIDs().stream().filter(o -> buyerDAO.getByID(o) != null).count() > 1;
	}

	/** The buyer's templates; without index infos their indexes are left out. */
	public List<Template> getTemplates(Buyer buyer, boolean withIndexInfos) {
		List<Template> templates = new ArrayList<>();
		for (DetailTemplate detail : buyer.getTemplates()) {
			Template template = associatedTemplateService.loadIndexesByBuyer(buyer, detail.getParentID());
			if (template != null) {
				if (!withIndexInfos) {
					template.setExtractors(new ArrayList<>());
				}
				templates.add(template);
			}
		}
		return templates;
	}

	/** The buyer's template made from the parent template, or null. */
	public Template getTemplate(Buyer buyer, String parentID) {
		return associatedTemplateService.loadIndexesByBuyer(buyer, parentID);
	}

	private static boolean samePath(InputWay in, String path) {
		if (in == null || in.getPath() == null) {
			return false;
		}
		return in.getPath().equals(path) || (in instanceof LocalFolderInputWay && normalized(in.getPath()).equals(normalized(path)));
	}

	private static Path normalized(String path) {
		return new File(path).getAbsoluteFile().toPath().normalize();
	}
}
