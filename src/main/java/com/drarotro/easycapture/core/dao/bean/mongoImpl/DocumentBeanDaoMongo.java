/*
 * Stores document beans in MongoDB and builds the work lists, the waiting lists and the
 * reinterpretation batch over them. List queries are put together from Query fragments: filter
 * adds the user's buyer access, the buyer and the type, then states or waiting adds the state
 * condition, and lists sort newest first. Most readers pass their beans through withPages so each
 * RDocument can reach its OCR pages through the injected DocumentDetectionDao.
 * getByIdWithoutRPages and getByBuyerAndThirdPart skip this step.
 */
package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.jongo.Find;
import org.jongo.MongoCollection;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.dao.AMongoDAO;
import com.drarotro.easycapture.core.dao.AMongoDAO.Query;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class DocumentBeanDaoMongo implements DocumentBeanDao {

	public static final String COLLECTION = "DOCUMENT_BEAN_COLLECTION";
	/** Holds the document number sequence: {_id: "docId", seq: n}. */
	public static final String COUNTERS_COLLECTION = "COUNTERS_COLLECTION";

	/**
	 * Dotted paths into the FOLDER and DMS outputs; they are wrapped in quotes wherever a query
	 * uses them.
	 */
	private static final String FOLDER_STATE = "documentOutputs.outputs.FOLDER.state";
	private static final String DMS_ID = "documentOutputs.outputs.DMS.idDMSDocument";
	/**
	 * Sorts by creation, newest first, with _id breaking ties between documents created at the
	 * same time.
	 */
	private static final String NEWEST_FIRST = "{creation: -1, _id: -1}";
	/**
	 * Clears the lock and every editor field, so an unlocked document keeps no trace of its last
	 * editor.
	 */
	private static final String UNLOCK = "{$set: {locked: false, userEditingID: null, userEditingName: null, userEditingIDUser: null}}";
	/** States a document is in only while the capture works on it. */
	private static final List<String> CAPTURE_STATES = Arrays.asList(null, DocumentState.DOCUMENT_TYPE_DONE.name());
	private static final List<String> ERROR_STATES = names(DocumentState.EXTENSION_ERROR, DocumentState.PROCESS_ERROR,
			DocumentState.OCR_ERROR, DocumentState.UNKNOWN_ERROR);

	private final MongoCollection collection;
	private final MongoCollection counters;
	/**
	 * The OCR page collection. Only remove uses it directly, to delete a document's pages.
	 */
	private final MongoCollection pages;
	/**
	 * Handed to each RDocument read or saved with its pages, so it can load and save them.
	 */
	private final DocumentDetectionDao documentDetectionDao;

	@Inject
	public DocumentBeanDaoMongo(@Named("mongo.db") AppMongoDatabase db, DocumentDetectionDao documentDetectionDao) {
		this.collection = db.get(COLLECTION);
		this.counters = db.get(COUNTERS_COLLECTION);
		this.pages = db.get(DocumentDetectionDaoMongo.COLLECTION);
		this.documentDetectionDao = documentDetectionDao;
	}

	private static List<String> names(DocumentState... states) {
		return Arrays.stream(states).map(Enum::name).collect(Collectors.toList());
	}

	/**
	 * Any of these values leaves the criterion out of the query; for example, a buyer of "ALL" or
	 * "all" adds no buyer condition.
	 */
	private static boolean noFilter(String value) {
		return value == null || value.isEmpty() || "_".equals(value) || "ALL".equalsIgnoreCase(value);
	}

	private Find find(Query query) {
		return query.find(collection);
	}

	private List<DocumentBean> withPages(List<DocumentBean> beans) {
		beans.forEach(this::addRPageDAOToRDocument);
		return beans;
	}

	/**
	 * The documents of the buyers the user can access (any when no user, or a user of every buyer),
	 * of this buyer and of this type unless "no filter".
	 */
	private Query filter(OBUser user, String buyer, String documentType) {
		Query query = new Query();
		// If the user may not access the named buyer, a freshly generated ObjectId replaces it. No
		// stored document carries that id, so the list comes back empty instead of failing.
		if (!noFilter(buyer)) {
			boolean allowed = user == null || user.canAccessBuyer(buyer);
			query.and("'buyer._id': #", allowed ? AMongoDAO.toObjectId(buyer) : new ObjectId());
		} else if (user != null && !user.canAccessBuyer(null)) {
			List<ObjectId> buyers = new ArrayList<>();
			for (ObjectId id : collection.distinct("buyer._id").as(ObjectId.class)) {
				if (id != null && user.canAccessBuyer(id.toHexString())) {
					buyers.add(id);
				}
			}
			query.and("'buyer._id': {$in: #}", buyers);
		}
		if (!noFilter(documentType)) {
			query.and("documentType: #", documentType);
		}
		return query;
	}

	private static Query states(Query query, List<DocumentState> states) {
		// An empty state list matches no document.
		return query.and("state: {$in: #}", states.stream().map(Enum::name).collect(Collectors.toList()));
	}

	private static Find page(Find find, int limit, int page) {
		return AMongoDAO.page(find, NEWEST_FIRST, limit, page);
	}

	@Override
	public DocumentBean getById(String id) {
		DocumentBean bean = getByIdWithoutRPages(id);
		// addRPageDAOToRDocument leaves a null bean alone, so an unknown id still yields null.
		addRPageDAOToRDocument(bean);
		return bean;
	}

	@Override
	public Iterable<DocumentBean> getById(String[] ids) {
		// There is no sort, so beans come back in the store's order, not in the order of the ids;
		// unknown ids are simply absent.
		return withPages(AMongoDAO.list(collection.find("{_id: {$in: #}}", AMongoDAO.toObjectIds(Arrays.asList(ids))), DocumentBean.class));
	}

	@Override
	public DocumentBean getByIdWithoutRPages(String id) {
		ObjectId oid = AMongoDAO.toObjectId(id);
		// An id that does not convert to an ObjectId gives null without a query.
		return oid == null ? null : collection.findOne(oid).as(DocumentBean.class);
	}

	@Override
	public void save(DocumentBean bean) {
		saveWithoutRpage(bean);
		addRPageDAOToRDocument(bean);
	}

	@Override
	public void saveWithoutRpage(DocumentBean bean) {
		collection.save(bean);
	}

	@Override
	public void remove(DocumentBean bean) {
		ObjectId oid = AMongoDAO.toObjectId(bean.getId());
		if (oid != null) {
			// Pages are linked to the document by its id as a string, so they are removed where
			// documentBeanId equals bean.getId(). Nothing is removed when the id does not convert.
			collection.remove(oid);
			pages.remove("{documentBeanId: #}", bean.getId());
		}
	}

	@Override
	public long getNextSequence() {
		// Upsert with returnNew makes the first call create {_id: 'docId', seq: 1} and return 1.
		// Each later call returns the previous value plus 1, in one atomic step. seq is read
		// through Number, which covers both int and long values.
		return counters.findAndModify("{_id: 'docId'}").with("{$inc: {seq: 1}}").upsert().returnNew()
				.map(result -> ((Number) result.get("seq")).longValue());
	}

	@Override
	public void addRPageDAOToRDocument(DocumentBean bean) {
		if (bean != null && bean.getRdocument() != null) {
			bean.getRdocument().setDocumentDetectionDao(documentDetectionDao);
		}
	}

	@Override
	public Iterable<String> getDocumentsToReinterpret(Iterable<Buyer> buyers, Iterable<ThirdPart> thirdParts, boolean allThirdParts,
			boolean emptyThirdPart, String typeID) {
		List<String> buyerIds = new ArrayList<>();
		buyers.forEach(b -> buyerIds.add(b.getId()));
		// Only finished, unlocked documents of the given buyers are candidates.
		Query query = new Query().and("state: #", DocumentState.WORKFLOW_DONE.name()).and("locked: {$ne: true}")
				.and("'buyer._id': {$in: #}", AMongoDAO.toObjectIds(buyerIds));
		// A list of third parties applies only when allThirdParts is false, and emptyThirdPart
		// then also admits documents without a third party. With allThirdParts true or no list,
		// emptyThirdPart false requires some third party, and true adds no condition.
		if (!allThirdParts && thirdParts != null) {
			List<String> thirdPartIds = new ArrayList<>();
			thirdParts.forEach(t -> thirdPartIds.add(t.getId()));
			List<ObjectId> oids = AMongoDAO.toObjectIds(thirdPartIds);
			query.and(emptyThirdPart ? "$or: [{'thirdPart._id': {$in: #}}, {thirdPart: null}]" : "'thirdPart._id': {$in: #}", oids);
		} else if (!emptyThirdPart) {
			query.and("thirdPart: {$ne: null}");
		}
		if (!noFilter(typeID)) {
			query.and("documentType: #", typeID);
		}
		List<String> ids = new ArrayList<>();
		List<ObjectId> oids = new ArrayList<>();
		// The first step reads only the ids, through a projection; these ids are what the method
		// returns.
		for (DocumentBean bean : AMongoDAO.list(find(query).projection("{_id: 1}"), DocumentBean.class)) {
			ids.add(bean.getId());
			oids.add(new ObjectId(bean.getId()));
		}
		// The update keeps every earlier condition and adds the found ids. Through multi() it sets
		// REINTERPRETATION on all of them and locks each one with SYSTEM_USER as editor and
		// console.
		query.and("_id: {$in: #}", oids);
		collection.update(query.text(), query.values()).multi().with("{$set: {state: #, locked: true, userEditingID: #, userEditingName: #, userEditingIDUser: null}}",
				DocumentState.REINTERPRETATION.name(), SYSTEM_USER, SYSTEM_USER);
		return ids;
	}

	@Override
	public Iterable<DocumentBean> getFiltredInvoices(OBUser user, int limit, int page, String buyer, String documentType,
			List<DocumentState> states) {
		return withPages(AMongoDAO.list(page(find(states(filter(user, buyer, documentType), states)), limit, page), DocumentBean.class));
	}

	@Override
	public Iterable<DocumentBean> getFiltredInvoices(OBUser user, List<String> dmsIds, String buyer, String documentType,
			List<DocumentState> states) {
		// The path is quoted because it holds dots. This list is not paged but is sorted newest
		// first.
		Query query = states(filter(user, buyer, documentType), states).and("'" + DMS_ID + "': {$in: #}", dmsIds);
		return withPages(AMongoDAO.list(find(query).sort(NEWEST_FIRST), DocumentBean.class));
	}

	@Override
	public long countFiltredInvoices(OBUser user, String buyer, String documentType, List<DocumentState> states) {
		Query query = states(filter(user, buyer, documentType), states);
		// Uses the same query as the list but without paging, so the count covers the whole list.
		return collection.count(query.text(), query.values());
	}

	private Query waiting(Query query) {
		return query.and("'" + FOLDER_STATE + "': #", DocumentOutput.STATE.WAITING.name());
	}

	@Override
	public Iterable<DocumentBean> getWaitingDocuments(OBUser user, int limit, int page, String buyer, String documentType) {
		return withPages(AMongoDAO.list(page(find(waiting(filter(user, buyer, documentType))), limit, page), DocumentBean.class));
	}

	@Override
	public long countWaitingDocuments(OBUser user, String buyer, String documentType) {
		Query query = waiting(filter(user, buyer, documentType));
		return collection.count(query.text(), query.values());
	}

	@Override
	public Iterable<DocumentBean> getWaitingDocuments() {
		// No user means no access restriction, a null buyer and type mean no filter, and a limit
		// of 0 returns all documents.
		return getWaitingDocuments(null, 0, 0, null, null);
	}

	@Override
	public Iterable<DocumentBean> getWaitingDocumentsByBuyer(String buyerId) {
		// These three lists skip user access and paging, and each filters on a single field.
		return withPages(AMongoDAO.list(find(waiting(new Query().and("'buyer._id': #", AMongoDAO.toObjectId(buyerId)))).sort(NEWEST_FIRST),
				DocumentBean.class));
	}

	@Override
	public Iterable<DocumentBean> getWaitingDocumentsByThirdPart(String thirdPartId) {
		return withPages(AMongoDAO.list(
				find(waiting(new Query().and("'thirdPart._id': #", AMongoDAO.toObjectId(thirdPartId)))).sort(NEWEST_FIRST), DocumentBean.class));
	}

	@Override
	public Iterable<DocumentBean> getWaitingDocumentsByDocumentType(String documentType) {
		return withPages(AMongoDAO.list(find(waiting(new Query().and("documentType: #", documentType))).sort(NEWEST_FIRST), DocumentBean.class));
	}

	@Override
	public Iterable<DocumentBean> getNotSentDocumentFromId(String[] ids) {
		// $ne also keeps documents that have no FOLDER output state at all.
		return withPages(AMongoDAO.list(collection.find("{_id: {$in: #}, '" + FOLDER_STATE + "': {$ne: #}}",
				AMongoDAO.toObjectIds(Arrays.asList(ids)), DocumentOutput.STATE.SENT.name()).sort(NEWEST_FIRST), DocumentBean.class));
	}

	@Override
	public Iterable<DocumentBean> getDocumentOnReinterpretation() {
		return withPages(AMongoDAO.list(collection.find("{state: #}", DocumentState.REINTERPRETATION.name()), DocumentBean.class));
	}

	@Override
	public Iterable<DocumentBean> getByBuyerAndThirdPart(String buyerId, String thirdPartId) {
		// Returned without withPages, so these RDocuments cannot load pages.
		return AMongoDAO.list(collection.find("{'buyer._id': #, 'thirdPart._id': #}", AMongoDAO.toObjectId(buyerId), AMongoDAO.toObjectId(thirdPartId))
				.sort(NEWEST_FIRST), DocumentBean.class);
	}

	@Override
	public Iterable<DocumentBean> getDocumentInError() {
		return withPages(AMongoDAO.list(collection.find("{state: {$in: #}}", ERROR_STATES).sort(NEWEST_FIRST), DocumentBean.class));
	}

	@Override
	public int unlockDocuments() {
		// getN counts the documents updated, and the query limits those to locked ones.
		return collection.update("{locked: true}").multi().with(UNLOCK).getN();
	}

	@Override
	public int unlockDocumentsFromUserAndClientID(String login, String consoleID) {
		// Both editor fields must match, so the same login on another console stays locked.
		return collection.update("{locked: true, userEditingName: #, userEditingID: #}", login, consoleID).multi().with(UNLOCK).getN();
	}

	@Override
	public int pushInvalidDocumentStateInError() {
		// The null in CAPTURE_STATES makes $in also match documents whose state field is missing
		// or null.
		return collection.update("{state: {$in: #}}", CAPTURE_STATES).multi().with("{$set: {state: #}}", DocumentState.PROCESS_ERROR.name())
				.getN();
	}
}
