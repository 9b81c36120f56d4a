/*
 * Keeps the third-part types and pairs each with one generic third-part template, which save
 * creates when the type has none. Deleting removes the type at once, then hands template removal
 * and the clearing of document-type references to an actor as a Runnable. A shared progression
 * indicator counts those background steps and blocks a second deletion while it is in progress.
 */
package com.drarotro.easycapture.core.services.corporate;

import akka.actor.ActorRef;

import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartTypeDAO;
import com.drarotro.easycapture.core.dao.template.GenericThirdPartTemplateDAO;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import play.Logger;

/**
 * The third-part types. Each has its generic third-part template; deleting a type removes that template and the
 * type from the document types that name it, in the background (ThirdPartTypeActor), one deletion at a time.
 */
public class ThirdPartTypeService {

	private static final Logger.ALogger logger = Logger.of(ThirdPartTypeService.class);

	private final ThirdPartTypeDAO thirdPartTypeDAO;
	private final GenericThirdPartTemplateDAO thirdPartTemplateDAO;
	private final DocumentTypeDAO documentTypeDAO;
	/**
	 * In progress from the start of a deletion until its background task ends; callers read it
	 * through getProgressionIndicator.
	 */
	private final ProgressionIndicator progressionIndicator;
	private final ActorRef thirdPartTypeActor;

	@Inject
	public ThirdPartTypeService(ThirdPartTypeDAO thirdPartTypeDAO, GenericThirdPartTemplateDAO thirdPartTemplateDAO, DocumentTypeDAO documentTypeDAO,
								@Named("ThirdPartTypeProgressionIndicator") ProgressionIndicator progressionIndicator,
								@Named("ThirdPartTypeActor") ActorRef thirdPartTypeActor) {
		this.thirdPartTypeDAO = thirdPartTypeDAO;
		this.thirdPartTemplateDAO = thirdPartTemplateDAO;
		this.documentTypeDAO = documentTypeDAO;
		this.progressionIndicator = progressionIndicator;
		this.thirdPartTypeActor = thirdPartTypeActor;
	}

	public Iterable<ThirdPartType> getAll() {
		return thirdPartTypeDAO.getAll();
	}

	/** The type, or null. */
	public ThirdPartType getByID(String id) {
		return thirdPartTypeDAO.getByID(id);
	}

	/** Inserts or updates; a new type gets its id and an empty generic third-part template. */
	public void save(ThirdPartType type, OBUser user) {
		thirdPartTypeDAO.save(type);
		// Runs after the type is saved so a new type already has its id, and only when no template
		// exists for that id, so saving the type again adds no second template.
		if (thirdPartTemplateDAO.getByThirdPartType(type.getId()) == null) {
			ThirdPartTemplate template = new ThirdPartTemplate();
			template.setThirdPartTypeID(type.getId());
			thirdPartTemplateDAO.save(template);
		}
		logger.info("Third-part type " + type.getId() + " saved by " + OBUser.loginOf(user));
	}

	/** Deletes the type now and its template and references in the background; refused while a deletion runs. */
	public synchronized void delete(String id, OBUser user) throws OBAlreadyProcessingException {
		// The check and the start below sit in one synchronized method, so two callers on this
		// service cannot both pass before the indicator starts.
		if (progressionIndicator.isInProgress()) {
			throw new OBAlreadyProcessingException("A third-part type is already being deleted");
		}
		// Document types are collected before the type is deleted, in the caller's thread, and the
		// background task re-reads each one by id.
		List<String> documentTypeIDs = StreamSupport.stream(documentTypeDAO.getAll().spliterator(), false)
				.filter(t -> Objects.equals(id, t.getThirdPartTypeID())).map(DocumentType::getId).collect(Collectors.toList());
		thirdPartTypeDAO.delete(id);
		logger.info("Third-part type " + id + " deleted by " + OBUser.loginOf(user));
		// One step for the template plus one per document type: with three document types naming
		// the type this is start(4), followed by four increments.
		progressionIndicator.start(documentTypeIDs.size() + 1);
		thirdPartTypeActor.tell((Runnable) () -> {
			try {
				ThirdPartTemplate template = thirdPartTemplateDAO.getByThirdPartType(id);
				if (template != null) {
					thirdPartTemplateDAO.delete(template.getId());
				}
				progressionIndicator.increment();
				for (String documentTypeID : documentTypeIDs) {
					DocumentType documentType = documentTypeDAO.getByID(documentTypeID);
					// Only cleared when the document type still names the deleted type, so one
					// changed or deleted in the meantime is left alone.
					if (documentType != null && Objects.equals(id, documentType.getThirdPartTypeID())) {
						documentType.setThirdPartTypeID(null);
						documentTypeDAO.save(documentType);
					}
					progressionIndicator.increment();
				}
			} finally {
				// Reset even when a step throws; otherwise the indicator would stay in progress
				// and refuse every later deletion.
				progressionIndicator.reset();
			}
		}, ActorRef.noSender());
	}

	public ProgressionIndicator getProgressionIndicator() {
		return progressionIndicator;
	}

	/**
	 * Clears the indicator from outside, after which delete accepts a new deletion even if a
	 * background one is still running.
	 */
	public void forceProgressionToReset() {
		progressionIndicator.reset();
	}
}
