package com.drarotro.easycapture.core.dao.bean;

import java.net.UnknownHostException;
import java.util.List;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;

/**
 * Documents. Their OCR pages are kept apart (DocumentDetectionDao): a bean read with its pages
 * gets an RDocument that loads them through that DAO. Filters given as a String take null, "",
 * "_" or "ALL" for "no filter". Work lists come newest first; a page is `limit` documents from
 * `limit * page`, and a limit of 0 or less means all.
 */
public interface DocumentBeanDao {

	/** Lock owner of the documents the server reinterprets. */
	String SYSTEM_USER = "SYSTEM_CAPTURE_SERVER";

	/** @return the bean, its RDocument able to load its pages, or null */
	DocumentBean getById(String id);

	Iterable<DocumentBean> getById(String[] ids);

	/** @return the bean alone, its RDocument (if any) unable to load pages, or null */
	DocumentBean getByIdWithoutRPages(String id);

	/** Inserts or updates the bean (a new one gets its id); its RDocument then loads its pages through this DAO's page store. */
	void save(DocumentBean bean);

	/** Inserts or updates the bean (a new one gets its id), leaving its RDocument as it is. */
	void saveWithoutRpage(DocumentBean bean);

	/** Removes the bean and its OCR pages. */
	void remove(DocumentBean bean);

	/** @return the next document number (atomic increment of the "docId" counter) */
	long getNextSequence();

	/** Lets the bean's RDocument load and save its pages. */
	void addRPageDAOToRDocument(DocumentBean bean);

	/**
	 * Puts in REINTERPRETATION, locked for the server, the documents of these buyers that are not
	 * being edited (WORKFLOW_DONE, unlocked).
	 *
	 * @param thirdParts null for any third party
	 * @param allThirdParts any third party, whatever thirdParts holds
	 * @param emptyThirdPart also the documents without a third party
	 * @param typeID document type, "ALL" for any
	 * @return the ids of these documents
	 */
	Iterable<String> getDocumentsToReinterpret(Iterable<Buyer> buyers, Iterable<ThirdPart> thirdParts, boolean allThirdParts,
			boolean emptyThirdPart, String typeID) throws UnknownHostException;

	/** Work list of the user: documents of the buyers he can access, in these states. */
	Iterable<DocumentBean> getFiltredInvoices(OBUser user, int limit, int page, String buyer, String documentType, List<DocumentState> states);

	/** Same, limited to the documents sent to the DMS under these DMS ids. */
	Iterable<DocumentBean> getFiltredInvoices(OBUser user, List<String> dmsIds, String buyer, String documentType, List<DocumentState> states);

	long countFiltredInvoices(OBUser user, String buyer, String documentType, List<DocumentState> states);

	/** Documents whose folder output waits for export, of the buyers the user can access. */
	Iterable<DocumentBean> getWaitingDocuments(OBUser user, int limit, int page, String buyer, String documentType);

	long countWaitingDocuments(OBUser user, String buyer, String documentType);

	Iterable<DocumentBean> getWaitingDocuments();

	Iterable<DocumentBean> getWaitingDocumentsByBuyer(String buyerId);

	Iterable<DocumentBean> getWaitingDocumentsByThirdPart(String thirdPartId);

	Iterable<DocumentBean> getWaitingDocumentsByDocumentType(String documentType);

	/** @return those of the documents whose folder output is not sent */
	Iterable<DocumentBean> getNotSentDocumentFromId(String[] ids);

	Iterable<DocumentBean> getDocumentOnReinterpretation() throws UnknownHostException;

	/** @return the documents of this buyer and this third party, without their pages, newest first */
	Iterable<DocumentBean> getByBuyerAndThirdPart(String buyerId, String thirdPartId);

	/** @return the stored documents in an error state, newest first */
	Iterable<DocumentBean> getDocumentInError();

	/** Unlocks every document. @return how many were locked */
	int unlockDocuments();

	/**
	 * Unlocks the documents locked by this user (userEditingName = login) from this console
	 * (userEditingID = consoleID). @return how many
	 */
	int unlockDocumentsFromUserAndClientID(String login, String consoleID);

	/**
	 * Puts in PROCESS_ERROR the documents left by a stopped capture (no state yet, or
	 * DOCUMENT_TYPE_DONE). @return how many
	 */
	int pushInvalidDocumentStateInError();
}
