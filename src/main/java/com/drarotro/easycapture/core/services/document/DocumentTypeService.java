/*
 * Lists, saves and deletes document types. A deletion works in two phases: under the lock, delete
 * gathers the ids of the type's generic templates and of the buyers that use it, removes the type,
 * and clears it as the application default. It then hands a Runnable to the actor, which does the
 * slow cleanup. The progression indicator is the state shared by the two phases and by callers;
 * delete refuses to start while it is in progress.
 */
package com.drarotro.easycapture.core.services.document;

import akka.actor.ActorRef;

import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.template.AssociatedTemplateDAO;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateDao;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import play.Logger;

/**
 * The document types. Deleting a type removes, in the background (DocTypeActor) and one deletion at a time, its
 * generic templates with the buyer and third-part templates made from them, and the type from the buyers.
 */
public class DocumentTypeService {

	private static final Logger.ALogger logger = Logger.of(DocumentTypeService.class);

	private final DocumentTypeDAO documentTypeDAO;
	private final TemplateDao templateDao;
	private final AssociatedTemplateDAO associatedTemplateDAO;
	private final BuyerDAO buyerDAO;
	private final AppInformationDAO appInformationDAO;
	/**
	 * Callers read progress through getProgressionIndicator; delete checks whether it is in
	 * progress to accept or refuse a new deletion.
	 */
	private final ProgressionIndicator progressionIndicator;
	private final ActorRef docTypeActor;

	@Inject
	public DocumentTypeService(DocumentTypeDAO documentTypeDAO, TemplateDao templateDao, AssociatedTemplateDAO associatedTemplateDAO, BuyerDAO buyerDAO,
							   AppInformationDAO appInformationDAO, @Named("DocTypeProgressionIndicator") ProgressionIndicator progressionIndicator,
							   @Named("DocTypeActor") ActorRef docTypeActor) {
		this.documentTypeDAO = documentTypeDAO;
		this.templateDao = templateDao;
		this.associatedTemplateDAO = associatedTemplateDAO;
		this.buyerDAO = buyerDAO;
		this.appInformationDAO = appInformationDAO;
		this.progressionIndicator = progressionIndicator;
		this.docTypeActor = docTypeActor;
	}

	public Iterable<DocumentType> getAll() {
		return documentTypeDAO.getAll();
	}

	/** The type, or null. */
	public DocumentType getByID(String id) {
		return documentTypeDAO.getByID(id);
	}

	/** Inserts or updates; a new type gets its id. */
	public void save(DocumentType type, OBUser user) {
		documentTypeDAO.save(type);
		logger.info("Document type " + type.getId() + " saved by " + OBUser.loginOf(user));
	}

	/** Deletes the type now and its templates and references in the background; refused while a deletion runs. */
	public synchronized void delete(String id, OBUser user) throws OBAlreadyProcessingException {
		// The check and the start call below run in the same synchronized method, so two
		// concurrent delete calls cannot both pass it.
		if (progressionIndicator.isInProgress()) {
			throw new OBAlreadyProcessingException("A document type is already being deleted");
		}
		// The ids are gathered on the caller's thread before the type is deleted, so the
		// background job works from a fixed list.
		List<String> templateIDs = StreamSupport.stream(templateDao.getAll().spliterator(), false)
				.filter(t -> Objects.equals(id, t.getDocumentType())).map(Template::getId).collect(Collectors.toList());
		List<String> buyerIDs = StreamSupport.stream(buyerDAO.getAll().spliterator(), false).filter(b -> usesType(b, id))
				.map(Buyer::getId).collect(Collectors.toList());
		documentTypeDAO.delete(id);
		AppInformation info = appInformationDAO.getAppInformation();
		if (Objects.equals(id, info.getDefaultDocumentType())) {
			info.setDefaultDocumentType(null);
			appInformationDAO.save(info);
		}
		logger.info("Document type " + id + " deleted by " + OBUser.loginOf(user));
		// The total is one step per template plus one per buyer. For example, 3 templates and 2
		// buyers give 5, and each loop iteration below adds one.
		progressionIndicator.start(templateIDs.size() + buyerIDs.size());
		docTypeActor.tell((Runnable) () -> {
			try {
				for (String templateID : templateIDs) {
					// The buyer and third-part templates made from the generic template are
					// removed first, then the generic template itself.
					associatedTemplateDAO.getByParentID(templateID).forEach(t -> associatedTemplateDAO.delete(t.getId()));
					templateDao.delete(templateID);
					progressionIndicator.increment();
				}
				for (String buyerID : buyerIDs) {
					Buyer buyer = buyerDAO.getByID(buyerID);
					// The buyer is read again and checked again because it may have changed since
					// the ids were gathered. A buyer that is gone or no longer uses the type is
					// skipped but still counted, so progress reaches the total.
					if (buyer != null && usesType(buyer, id)) {
						buyer.getDocTypes().remove(id);
						buyer.getTemplates().removeIf(d -> Objects.equals(id, d.getDocumentType()));
						buyerDAO.save(buyer);
					}
					progressionIndicator.increment();
				}
			} finally {
				// The reset runs in a finally block, so it happens even when a DAO call throws;
				// without it, every later delete would be refused.
				progressionIndicator.reset();
			}
		}, ActorRef.noSender());
	}

	public ProgressionIndicator getProgressionIndicator() {
		return progressionIndicator;
	}

	/**
	 * This clears the indicator without stopping a job that is running, so delete accepts a new
	 * deletion at once.
	 */
	public void forceProgressionToReset() {
		progressionIndicator.reset();
	}

	/**
	 * Both the buyer's type list and its templates are checked because the cleanup removes the
	 * type from both.
	 */
	private static boolean usesType(Buyer buyer, String typeID) {
		return buyer.getDocTypes().contains(typeID) || buyer.getTemplates().stream().anyMatch(d -> Objects.equals(typeID, d.getDocumentType()));
	}
}
