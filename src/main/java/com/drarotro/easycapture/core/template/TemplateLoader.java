package com.drarotro.easycapture.core.template;

import akka.actor.ActorRef;

import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.core.actors.TemplateActor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.ExtractorZoneType;
import com.drarotro.easycapture.core.business.document.builder.extractor.MarkerExtractor;
import com.drarotro.easycapture.core.business.document.builder.extractor.ZoneInfo;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.template.AssociatedTemplateDAO;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataBind;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.template.AssociatedTemplateService;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import play.Logger;

/**
 * Generic templates (one or more per document type, the first being its default) and the changes
 * made to a generic template and to the buyer and third-party templates made from it. Changes to
 * every template of a parent run in the background (TemplateActor) and report their progress.
 */
public class TemplateLoader {

	private static final Logger.ALogger logger = Logger.of(TemplateLoader.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/** Template fields that may be edited by name. */
	private static final Set<String> EDITABLE_FIELDS = Set.of("name", "accountingEnable", "autoSend", "autoValidAccountEntries", "customType");

	private final TemplateDao templateDao;
	private final AssociatedTemplateDAO associatedTemplateDAO;
	private final DocumentTypeDAO documentTypeDAO;
	private final ThirdPartDAO thirdPartDAO;
	private final AssociatedTemplateService associatedTemplateService;
	private final ProgressionIndicator progressionIndicator;
	private final ActorRef templateActor;

	@Inject
	public TemplateLoader(TemplateDao templateDao, AssociatedTemplateDAO associatedTemplateDAO, DocumentTypeDAO documentTypeDAO, ThirdPartDAO thirdPartDAO,
						  AssociatedTemplateService associatedTemplateService, @Named("TemplateProgressionIndicator") ProgressionIndicator progressionIndicator,
						  @Named("TemplateActor") ActorRef templateActor) {
		this.templateDao = templateDao;
		this.associatedTemplateDAO = associatedTemplateDAO;
		this.documentTypeDAO = documentTypeDAO;
		this.thirdPartDAO = thirdPartDAO;
		this.associatedTemplateService = associatedTemplateService;
		this.progressionIndicator = progressionIndicator;
		this.templateActor = templateActor;
	}

	/** The default generic template of the document type, or null. */
	public Template loadDefaultIndexesGenericTemplateByType(String documentType) {
		return documentType == null ? null : templateDao.getByDocumentType(documentType);
	}

	public Iterable<Template> getGenericTemplates() {
		return templateDao.getAll();
	}

	public Iterable<Template> getAllGenericAccountingTemplate() {
		return StreamSupport.stream(templateDao.getAll().spliterator(), false).filter(Template::getAccountingEnable).collect(Collectors.toList());
	}

	/** Saves a new generic template; it is its own parent, and starts with the indexes of its type when it has none. */
	public void createIndexTemplate(Template template) {
		if (template.getExtractors().isEmpty()) {
			DocumentType type = documentTypeDAO.getByID(template.getDocumentType());
			if (type != null) {
				template.setExtractors(new ArrayList<>(type.getExtractors()));
			}
		}
		template.setCustomType(CustomType.GENERIC);
		templateDao.save(template);
		if (template.getParentID() == null) {
			template.setParentID(template.getId());
			templateDao.save(template);
		}
	}

	public void editIndexTemplate(Template template) {
		templateDao.save(template);
	}

	public void deleteIndexTemplate(String parentID) {
		templateDao.delete(parentID);
	}

	/** Adds the index to the generic template and, in the background, to every template made from it. */
	public void addIndexeToAllTemplate(DocIndexExtractor extractor, OBUser user, String templateID, String parentID) {
		addIndexeToTemplate(extractor, user, templateID, parentID);
		inBackground("add index " + extractor.getId(), parentID, t -> put(t.getExtractors(), extractor));
	}

	/** Adds the index to the document type of the template, and to every generic template of the type when toEveryGenericTemplate. */
	public void addIndexeToDocumentType(DocIndexExtractor extractor, String templateID, String parentID, OBUser user, boolean toEveryGenericTemplate) {
		Template template = generic(templateID);
		DocumentType type = documentTypeDAO.getByID(template.getDocumentType());
		if (type != null) {
			put(type.getExtractors(), extractor);
			documentTypeDAO.save(type);
		}
		if (toEveryGenericTemplate) {
			for (Template t : templateDao.getAll()) {
				if (Objects.equals(t.getDocumentType(), template.getDocumentType())) {
					put(t.getExtractors(), extractor);
					templateDao.save(t);
				}
			}
		}
	}

	/** Adds (or replaces) the index in the generic template. */
	public void addIndexeToTemplate(DocIndexExtractor extractor, OBUser user, String templateID, String parentID) {
		Template template = generic(templateID);
		put(template.getExtractors(), extractor);
		templateDao.save(template);
		logger.info("Index " + extractor.getId() + " added to template " + templateID + " by " + OBUser.loginOf(user));
	}

	public void addIndexToBuyerTemplate(DocIndexExtractor extractor, OBUser user, String templateID, String ownerID, String parentID) {
		Template template = associatedTemplateDAO.getByOwnerAndParentID(ownerID, parentID);
		if (template == null) {
			throw new IllegalArgumentException("Buyer " + ownerID + " has no template " + parentID);
		}
		put(template.getExtractors(), extractor);
		associatedTemplateDAO.save(template);
	}

	public void addIndexeToThirdPartTemplate(String templateID, DocIndexExtractor extractor, String ownerID, String parentID, OBUser user) {
		Template template = thirdPartTemplate(ownerID, parentID);
		put(template.getExtractors(), extractor);
		associatedTemplateDAO.save(template);
	}

	/** Removes the index, in the background, from every buyer and third-party template made from the template. */
	public void removeIndexeToThirdPartsAndBuyersTemplate(String indexID, String templateID, OBUser user) {
		inBackground("remove index " + indexID, templateID, t -> t.getExtractors().removeIf(e -> Objects.equals(e.getId(), indexID)));
	}

	public void removeIndexeFromTemplate(String templateID, String indexID, OBUser user) {
		Template template = generic(templateID);
		if (template.getExtractors().removeIf(e -> Objects.equals(e.getId(), indexID))) {
			templateDao.save(template);
		}
	}

	/** Sets fields of the generic template; IllegalArgumentException for a field that can't be edited. */
	public void editGenericTemplateField(HashMap<String, String> fields, OBUser user, String templateID) {
		Template template = generic(templateID);
		setFields(template, fields);
		templateDao.save(template);
	}

	/** Sets fields, in the background, on every buyer and third-party template made from the template. */
	public void editTemplateFieldOfThirdPartsAndBuyersTemplate(HashMap<String, String> fields, String templateID, OBUser user) {
		checkFields(fields);
		inBackground("edit fields " + fields.keySet(), templateID, t -> setFields(t, fields));
	}

	public void editTemplateFieldOfBuyerTemplate(HashMap<String, String> fields, OBUser user, String templateID, String ownerID) {
		Template template = associatedTemplateDAO.getByOwnerAndParentID(ownerID, templateID);
		if (template == null) {
			throw new IllegalArgumentException("Buyer " + ownerID + " has no template " + templateID);
		}
		setFields(template, fields);
		associatedTemplateDAO.save(template);
	}

	public void editTemplateFieldThirdPartTemplate(String templateID, HashMap<String, String> fields, String ownerID, OBUser user) {
		Template template = thirdPartTemplate(ownerID, templateID);
		setFields(template, fields);
		associatedTemplateDAO.save(template);
	}

	/** The buyer's template gets back the indexes of the generic template. */
	public void resetBuyerTemplate(String buyerID, String parentID) throws OBIndexException {
		Template template = associatedTemplateDAO.getByOwnerAndParentID(buyerID, parentID);
		Template generic = templateDao.getByID(parentID);
		if (template == null || generic == null) {
			throw new OBIndexException("No template " + parentID + " to reset for buyer " + buyerID);
		}
		template.setExtractors(generic.copy().getExtractors());
		associatedTemplateDAO.save(template);
	}

	/** The third party's template gets back the indexes of its buyer's template, or of the generic template. */
	public void resetThirdPartTemplate(String thirdPartID, String parentID) throws OBIndexException {
		Template template = associatedTemplateDAO.getByOwnerAndParentID(thirdPartID, parentID);
		Template source = template == null ? null : sourceOf(thirdPartDAO.getByID(thirdPartID), parentID);
		if (source == null) {
			throw new OBIndexException("No template " + parentID + " to reset for third party " + thirdPartID);
		}
		template.setExtractors(source.copy().getExtractors());
		associatedTemplateDAO.save(template);
	}

	/**
	 * Sets the zone a user drew for an index in the third party's template (made from the parent
	 * template when it has none). The area is "x1;y1;x2;y2" in percent of the page; typeZone
	 * "EXTENDED" sets the extended zone (where labels are looked for when the zone has none).
	 */
	public void SetIndexZoneParamsForIndex(String thirdPartID, String templateID, String index, String area, ExtractorZoneType zoneType, String typeZone,
										   OBUser user) {
		String[] c = area.split("[;,]");
		if (c.length != 4) {
			throw new IllegalArgumentException("Bad zone " + area);
		}
		Rectangle zone = new Rectangle(Double.parseDouble(c[0].trim()), Double.parseDouble(c[1].trim()), Double.parseDouble(c[2].trim()), Double.parseDouble(c[3].trim()));
		Template template = thirdPartTemplate(thirdPartID, templateID);
		DocIndexExtractorImpl extractor = template.getAllDocIndexExtractorImpls().stream().filter(e -> Objects.equals(e.getId(), index)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown index " + index));
		ZoneInfo info;
		if (zoneType == ExtractorZoneType.MARKER) {
			if (extractor.getMarkerExtractor() == null) {
				extractor.setMarkerExtractor(new MarkerExtractor());
			}
			info = zoneInfo(extractor.getMarkerExtractor().getZoneInfo());
			extractor.getMarkerExtractor().setZoneInfo(info);
		} else {
			if (extractor.getValueExtractor() == null) {
				throw new IllegalArgumentException("Index " + index + " has no value extractor");
			}
			info = zoneInfo(extractor.getValueExtractor().getZoneInfo());
			extractor.getValueExtractor().setZoneInfo(info);
		}
		if ("EXTENDED".equalsIgnoreCase(typeZone)) {
			info.extendedZone = zone;
		} else {
			info.zone = zone;
		}
		associatedTemplateDAO.save(template);
		logger.info("Zone of index " + index + " set for third party " + thirdPartID + " by " + OBUser.loginOf(user));
	}

	private static ZoneInfo zoneInfo(ZoneInfo info) {
		return info != null ? info : new ZoneInfo();
	}

	/**
	 * Adds an index per metadata field of the DMS type to the document type (which the caller
	 * saves), gives the type a default generic template when it has none, and returns the binding
	 * of the DMS fields to these indexes.
	 */
	public DMSTypeBind addExtractorsFromDMSType(DMSType dmsType, DocumentType documentType) throws UnknownHostException {
		DMSTypeBind bind = new DMSTypeBind();
		bind.setIdType(dmsType.getIdType());
		bind.setNameType(dmsType.getNameType());
		bind.setDocType(documentType.getId());
		for (DMSMetadataBind metadata : dmsType.getMetadatas()) {
			DocIndexExtractorImpl extractor = new DocIndexExtractorImpl();
			extractor.setId("DMS_" + metadata.getIdDMSMetadata());
			extractor.setDocIndexName(metadata.getNameDMSMetadata());
			if (metadata.getDocIndexType() != null) {
				extractor.setDocIndexType(metadata.getDocIndexType());
			}
			extractor.setIsMandatory(metadata.getMandatory());
			put(documentType.getExtractors(), extractor);
			DMSMetadataBind b = MAPPER.convertValue(metadata, DMSMetadataBind.class);
			b.setIdCaptureField(extractor.getId());
			bind.getMetadatas().add(b);
		}
		if (documentType.getId() != null && loadDefaultIndexesGenericTemplateByType(documentType.getId()) == null) {
			Template generic = new Template();
			generic.setName(documentType.getName());
			generic.setDocumentType(documentType.getId());
			generic.setExtractors(new ArrayList<>(documentType.getExtractors()));
			createIndexTemplate(generic);
		}
		return bind;
	}

	public ProgressionIndicator getProgressionIndicator() {
		return progressionIndicator;
	}

	public void forceProgressionToReset() {
		progressionIndicator.reset();
	}

	private Template generic(String templateID) {
		Template template = templateDao.getByID(templateID);
		if (template == null) {
			throw new IllegalArgumentException("Unknown generic template " + templateID);
		}
		return template;
	}

	/** The template the third party's one is made from: its buyer's, else the generic one. */
	public Template sourceOf(ThirdPart thirdPart, String parentID) {
		Template source = thirdPart == null || thirdPart.getBuyerID() == null ? null : associatedTemplateDAO.getByOwnerAndParentID(thirdPart.getBuyerID(), parentID);
		return source != null ? source : templateDao.getByID(parentID);
	}

	/** The third party's template, made and saved when it has none. */
	private Template thirdPartTemplate(String thirdPartID, String parentID) {
		Template template = associatedTemplateDAO.getByOwnerAndParentID(thirdPartID, parentID);
		if (template == null) {
			Template source = sourceOf(thirdPartDAO.getByID(thirdPartID), parentID);
			if (source == null) {
				throw new IllegalArgumentException("Unknown template " + parentID);
			}
			template = source.copy();
			template.setParentID(parentID);
			template.setCustomType(CustomType.THIRDPART);
			template.setOwnerIDs(new ArrayList<>());
			associatedTemplateService.createTemplate(thirdPartID, template, null);
		}
		return template;
	}

	/** Replaces the index of the same id, or adds it. */
	public static void put(List<DocIndexExtractor> extractors, DocIndexExtractor extractor) {
		for (int i = 0; i < extractors.size(); i++) {
			if (Objects.equals(extractors.get(i).getId(), extractor.getId())) {
				extractors.set(i, extractor);
				return;
			}
		}
		extractors.add(extractor);
	}

	private static void checkFields(Map<String, ?> fields) {
		fields.keySet().stream().filter(k -> !EDITABLE_FIELDS.contains(k)).findFirst().ifPresent(k -> {
			throw new IllegalArgumentException("Field unknown: " + k);
		});
	}

	/** The values of the map may be any JSON value (a boolean for a flag), whatever its declared type. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void setFields(Template template, HashMap<String, String> fields) {
		Map<String, Object> values = new HashMap<>((Map) fields);
		checkFields(values);
		try {
			MAPPER.updateValue(template, values);
		} catch (JsonMappingException e) {
			throw new IllegalArgumentException("Bad field value " + values, e);
		}
	}

	/** Applies the change to every buyer and third-party template of the parent, one after the other in TemplateActor. */
	private void inBackground(String name, String parentID, Consumer<Template> change) {
		templateActor.tell(new TemplateActor.TemplateUpdate(name, () -> {
			List<Template> templates = new ArrayList<>();
			associatedTemplateDAO.getByParentID(parentID).forEach(templates::add);
			progressionIndicator.start(templates.size());
			try {
				for (Template t : templates) {
					change.accept(t);
					associatedTemplateDAO.save(t);
					progressionIndicator.increment();
				}
			} finally {
				progressionIndicator.reset();
			}
		}), ActorRef.noSender());
	}
}
