package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.input.InputWay;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputs;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.DetectedThirdPart;
import com.drarotro.easycapture.core.model.part.SharedThirdPart;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One captured document: its stored file, its OCR (the RDocument is kept in the bean, its pages on
 * their own through the DocumentDetectionDao), its buyer, third part, template and indexes, its
 * state and the history of its states, its lock (who edits it) and its outputs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentBean {

	@MongoId
	@MongoObjectId
	private String id;
	private String fileId;
	private String filename;
	private int nbPage;
	private int pageOffset;
	private long documentNumber;
	private RDocument rdocument;
	private Date creation;
	private Date lastStageDone;
	private InputWay inputWay;
	private DocumentState state;
	private DocStatesManager docStatesManager = new DocStatesManager();
	private DocumentOutputs documentOutputs = new DocumentOutputs();
	private boolean locked;
	private String userEditingID;
	private String userEditingName;
	private String userEditingIDUser;
	private boolean saved;
	private String duplicatedId;
	private int hashTemplate;
	private Buyer buyer;
	private ThirdPart thirdPart;
	private DetectedThirdPart detectedThirdPart;
	private SharedThirdPart sharedThirdPart;
	private FlatDocumentIndexes flatDocumentIndexes;
	private String templateID;
	private String documentType;
	private List<LockableObject> lockedObjects;
	private String suggestedIndexTemplate;

	public DocumentBean() {
	}

	/** A document of a local folder, not stored (e.g. a file found in an error folder). */
	public DocumentBean(String filename, InputWay inputWay, DocumentState state) {
		this.filename = filename;
		this.inputWay = inputWay;
		this.state = state;
	}

	/** A document of the DMS, not stored: its DMS id goes to a sent DMS output. */
	public DocumentBean(String filename, InputWay inputWay, String idDMS, DocumentState state) {
		this(filename, inputWay, state);
		documentOutputs.setOutput(new DocumentOutputDMS(DocumentOutput.STATE.SENT, idDMS, null));
	}

	/** True when the user locked this object: a new interpretation keeps it. */
	public boolean getLockedObjects(LockableObject object) {
		return lockedObjects != null && lockedObjects.contains(object);
	}

	/** The size of each OCR page by page number (from 1); empty without OCR. */
	@JsonIgnore
	public Map<Integer, Rectangle> getDocumentPagesRectangles() {
		Map<Integer, Rectangle> rectangles = new TreeMap<>();
		for (int i = 1; rdocument != null && i <= rdocument.getNbPage(); i++) {
			RPage page = rdocument.getPage(i);
			if (page != null) {
				rectangles.put(i, page.getRectangle());
			}
		}
		return rectangles;
	}

	/** The row of a list for this document; the template gives its name, the user tells whether someone else holds the lock. */
	public DocumentInformation toDocumentInformation(Template template, OBUser user) {
		DocumentInformation info = new DocumentInformation();
		info.setID(id);
		info.setFilename(filename);
		info.setIDDMS(documentOutputs.getIDDMS());
		info.setInputWay(inputWay);
		info.setState(state);
		info.setDocumentNumber(documentNumber);
		info.setDocumentType(documentType);
		info.setTemplateName(template == null ? null : template.getName());
		info.setBuyerName(buyer == null ? null : buyer.getName());
		info.setThirdPartName(thirdPart == null ? null : thirdPart.getName());
		info.setCreation(creation);
		info.setNbPage(nbPage);
		info.setDuplicated(isDuplicated());
		info.setLocked(locked);
		info.setUserEditingName(userEditingName);
		info.setLockedByOther(locked && (user == null || user.getId() == null || !user.getId().equals(userEditingIDUser)));
		return info;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getNbPage() {
		return nbPage;
	}

	public void setNbPage(int nbPage) {
		this.nbPage = nbPage;
	}

	public int getPageOffset() {
		return pageOffset;
	}

	public void setPageOffset(int pageOffset) {
		this.pageOffset = pageOffset;
	}

	public long getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(long documentNumber) {
		this.documentNumber = documentNumber;
	}

	public RDocument getRdocument() {
		return rdocument;
	}

	public void setRdocument(RDocument rdocument) {
		this.rdocument = rdocument;
	}

	public Date getCreation() {
		return creation;
	}

	public void setCreation(Date creation) {
		this.creation = creation;
	}

	public Date getLastStageDone() {
		return lastStageDone;
	}

	public void setLastStageDone(Date lastStageDone) {
		this.lastStageDone = lastStageDone;
	}

	public InputWay getInputWay() {
		return inputWay;
	}

	public void setInputWay(InputWay inputWay) {
		this.inputWay = inputWay;
	}

	public DocumentState getState() {
		return state;
	}

	public void setState(DocumentState state) {
		this.state = state;
	}

	public DocStatesManager getDocStatesManager() {
		return docStatesManager;
	}

	public void setDocStatesManager(DocStatesManager docStatesManager) {
		this.docStatesManager = docStatesManager == null ? new DocStatesManager() : docStatesManager;
	}

	public DocumentOutputs getDocumentOutputs() {
		return documentOutputs;
	}

	public void setDocumentOutputs(DocumentOutputs documentOutputs) {
		this.documentOutputs = documentOutputs == null ? new DocumentOutputs() : documentOutputs;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/** The client (console) that holds the lock. */
	public String getUserEditingID() {
		return userEditingID;
	}

	public void setUserEditingID(String userEditingID) {
		this.userEditingID = userEditingID;
	}

	/** The login of the user who holds the lock. */
	public String getUserEditingName() {
		return userEditingName;
	}

	public void setUserEditingName(String userEditingName) {
		this.userEditingName = userEditingName;
	}

	/** The id of the user who holds the lock. */
	public String getUserEditingIDUser() {
		return userEditingIDUser;
	}

	public void setUserEditingIDUser(String userEditingIDUser) {
		this.userEditingIDUser = userEditingIDUser;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	/** True when the document duplicates another one (see getDuplicatedId). */
	@JsonIgnore
	public boolean isDuplicated() {
		return duplicatedId != null;
	}

	/** The id of the document this one duplicates. */
	public String getDuplicatedId() {
		return duplicatedId;
	}

	public void setDuplicatedId(String duplicatedId) {
		this.duplicatedId = duplicatedId;
	}

	public int getHashTemplate() {
		return hashTemplate;
	}

	public void setHashTemplate(int hashTemplate) {
		this.hashTemplate = hashTemplate;
	}

	public Buyer getBuyer() {
		return buyer;
	}

	public void setBuyer(Buyer buyer) {
		this.buyer = buyer;
	}

	public ThirdPart getThirdPart() {
		return thirdPart;
	}

	public void setThirdPart(ThirdPart thirdPart) {
		this.thirdPart = thirdPart;
	}

	public DetectedThirdPart getDetectedThirdPart() {
		return detectedThirdPart;
	}

	public void setDetectedThirdPart(DetectedThirdPart detectedThirdPart) {
		this.detectedThirdPart = detectedThirdPart;
	}

	public SharedThirdPart getSharedThirdPart() {
		return sharedThirdPart;
	}

	public void setSharedThirdPart(SharedThirdPart sharedThirdPart) {
		this.sharedThirdPart = sharedThirdPart;
	}

	public FlatDocumentIndexes getFlatDocumentIndexes() {
		return flatDocumentIndexes;
	}

	public void setFlatDocumentIndexes(FlatDocumentIndexes flatDocumentIndexes) {
		this.flatDocumentIndexes = flatDocumentIndexes;
	}

	/** The parent id of the template. */
	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public List<LockableObject> getLockedObjects() {
		return lockedObjects;
	}

	public void setLockedObjects(List<LockableObject> lockedObjects) {
		this.lockedObjects = lockedObjects;
	}

	/** A template proposed for the document (its parent id), or null. */
	public String getSuggestedIndexTemplate() {
		return suggestedIndexTemplate;
	}

	public void setSuggestedIndexTemplate(String suggestedIndexTemplate) {
		this.suggestedIndexTemplate = suggestedIndexTemplate;
	}
}
