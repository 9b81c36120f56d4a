/*
 * Runs the Mongo document DAO against a fresh database for each test and checks its queries. They
 * cover the work list filtered by the user's buyers, type and states, newest first and paged, and
 * the docId counter. They also cover unlocking documents and moving unfinished captures to error,
 * choosing and locking documents for reinterpretation, and waiting exports. Finally they check
 * that OCR pages are stored apart, searched by text and removed with their document.
 */
package com.drarotro.easycapture.core.dao.bean.mongoImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.bson.types.ObjectId;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.drarotro.easycapture.core.dao.MongoTestDb;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputFolder;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.model.users.Group;
import com.drarotro.easycapture.core.model.users.OBUser;

public class DocumentBeanDaoMongoTest {

	private MongoTestDb mongo;
	private DocumentBeanDaoMongo dao;
	/**
	 * Two buyers with fresh ObjectId hex ids, so their ids are distinct.
	 */
	private final Buyer b1 = buyer();
	private final Buyer b2 = buyer();
	/**
	 * Incremented before each save, so creation dates rise by one second per bean and newest-first
	 * order is fixed.
	 */
	private long time;

	@Before
	public void setUp() {
		mongo = new MongoTestDb();
		dao = new DocumentBeanDaoMongo(mongo.db, new DocumentDetectionDaoMongo(mongo.db));
	}

	@After
	public void tearDown() {
		mongo.close();
	}

	private static Buyer buyer() {
		Buyer b = new Buyer();
		b.setId(ObjectId.get().toHexString());
		return b;
	}

	private static ThirdPart thirdPart() {
		ThirdPart t = new ThirdPart();
		t.setId(ObjectId.get().toHexString());
		return t;
	}

	/** A stored document, each one newer than the one before. */
	private DocumentBean bean(String name, Buyer buyer, String type, DocumentState state) {
		DocumentBean bean = new DocumentBean();
		bean.setFilename(name);
		bean.setBuyer(buyer);
		bean.setDocumentType(type);
		bean.setState(state);
		bean.setCreation(new Date(++time * 1000));
		dao.save(bean);
		return bean;
	}

	private static OBUser userOf(String... buyers) {
		CaptureUser user = new CaptureUser("u", "p");
		// One group whose buyer list is the given ids; the user sees only those buyers.
		user.addGroup(new Group("g", Collections.emptyList(), Arrays.asList(buyers)));
		return user;
	}

	private static List<String> names(Iterable<DocumentBean> beans) {
		return StreamSupport.stream(beans.spliterator(), false).map(DocumentBean::getFilename).collect(Collectors.toList());
	}

	@Test
	public void workListKeepsTheUsersBuyersTypeAndStatesNewestFirstByPage() {
		bean("a", b1, "INVOICE", DocumentState.WORKFLOW_DONE);
		bean("b", b1, "INVOICE", DocumentState.VIDEOCODAGE_DONE);
		bean("c", b1, "ORDER", DocumentState.WORKFLOW_DONE);
		bean("d", b2, "INVOICE", DocumentState.WORKFLOW_DONE);
		bean("e", b1, "INVOICE", DocumentState.REINTERPRETATION);
		bean("f", null, "INVOICE", DocumentState.WORKFLOW_DONE);
		List<DocumentState> states = Arrays.asList(DocumentState.WORKFLOW_DONE, DocumentState.REINTERPRETATION);
		OBUser user = userOf(b1.getId());

		// Only b1's documents in WORKFLOW_DONE or REINTERPRETATION match: b has another state, d
		// has b2 and f has no buyer. "_" selects any buyer and type, and with 0 and 0 all three
		// come back, newest first: e, c, a.
		assertEquals(Arrays.asList("e", "c", "a"), names(dao.getFiltredInvoices(user, 0, 0, "_", "_", states)));
		// The count takes "ALL" for the type and still finds the same three.
		assertEquals(3, dao.countFiltredInvoices(user, "_", "ALL", states));
		// Restricting to b1 and INVOICE drops c, the ORDER.
		assertEquals(Arrays.asList("e", "a"), names(dao.getFiltredInvoices(user, -1, 0, b1.getId(), "INVOICE", states)));
		// With 2 and 1 a single document is returned: the third newest, a.
		assertEquals(Arrays.asList("a"), names(dao.getFiltredInvoices(user, 2, 1, "_", "_", states)));
		// b2 is not among the user's buyers, so naming it gives nothing rather than widening the
		// user's access.
		assertEquals(Collections.emptyList(), names(dao.getFiltredInvoices(user, 0, 0, b2.getId(), "_", states)));
		// A user with ALL_BUYERS and null filters counts every document in the two states,
		// including d on b2 and f with no buyer: a, c, d, e, f = 5.
		assertEquals(5, dao.countFiltredInvoices(userOf(Group.ALL_BUYERS), null, null, states));
	}

	@Test
	public void documentNumbersFollowTheDocIdCounter() {
		// The counter starts at 41; each call increments it and returns the new value.
		mongo.db.get(DocumentBeanDaoMongo.COUNTERS_COLLECTION).insert("{_id: 'docId', seq: 41}");
		assertEquals(42, dao.getNextSequence());
		assertEquals(43, dao.getNextSequence());
	}

	@Test
	public void startUnlocksEverythingAndPutsUnfinishedCapturesInError() {
		DocumentBean locked = bean("locked", b1, null, DocumentState.WORKFLOW_DONE);
		locked.setLocked(true);
		locked.setUserEditingID("console");
		locked.setUserEditingName("u");
		dao.save(locked);
		DocumentBean noState = bean("new", b1, null, null);
		DocumentBean typed = bean("typed", b1, null, DocumentState.DOCUMENT_TYPE_DONE);
		DocumentBean done = bean("done", b1, null, DocumentState.VIDEOCODAGE_DONE);

		// The locked document is held by client "console", not "other console", so nothing is
		// unlocked for u here.
		assertEquals(0, dao.unlockDocumentsFromUserAndClientID("u", "other console"));
		// The one locked bean is freed and its editor cleared, so the call reports 1.
		assertEquals(1, dao.unlockDocuments());
		DocumentBean unlocked = dao.getByIdWithoutRPages(locked.getId());
		assertFalse(unlocked.isLocked());
		assertNull(unlocked.getUserEditingName());

		// The documents with no state or stopped at DOCUMENT_TYPE_DONE go to PROCESS_ERROR; those
		// in WORKFLOW_DONE and VIDEOCODAGE_DONE keep their state.
		assertEquals(2, dao.pushInvalidDocumentStateInError());
		assertEquals(DocumentState.PROCESS_ERROR, dao.getById(noState.getId()).getState());
		assertEquals(DocumentState.PROCESS_ERROR, dao.getById(typed.getId()).getState());
		assertEquals(DocumentState.VIDEOCODAGE_DONE, dao.getById(done.getId()).getState());
		// Listed newest first: typed was saved after new.
		assertEquals(Arrays.asList("typed", "new"), names(dao.getDocumentInError()));
	}

	@Test
	public void reinterpretationTakesTheChosenFreeDocumentsAndLocksThemForTheServer() throws Exception {
		ThirdPart t1 = thirdPart();
		ThirdPart t2 = thirdPart();
		DocumentBean a = bean("a", b1, "INVOICE", DocumentState.WORKFLOW_DONE);
		a.setThirdPart(t1);
		dao.save(a);
		DocumentBean other = bean("other", b1, "INVOICE", DocumentState.WORKFLOW_DONE);
		other.setThirdPart(t2);
		dao.save(other);
		DocumentBean empty = bean("empty", b1, "INVOICE", DocumentState.WORKFLOW_DONE);
		DocumentBean edited = bean("edited", b1, "INVOICE", DocumentState.WORKFLOW_DONE);
		edited.setThirdPart(t1);
		edited.setLocked(true);
		dao.save(edited);
		bean("validated", b1, "INVOICE", DocumentState.VIDEOCODAGE_DONE);
		bean("otherBuyer", b2, "INVOICE", DocumentState.WORKFLOW_DONE);
		bean("otherType", b1, "ORDER", DocumentState.WORKFLOW_DONE);

		// The ids are sorted so that the comparison ignores the order in which they come back.
		List<String> ids = StreamSupport.stream(dao.getDocumentsToReinterpret(Collections.singleton(b1), Collections.singleton(t1), false,
				true, "INVOICE").spliterator(), false).sorted().collect(Collectors.toList());

		// a has t1 and empty has no third party, so both are taken. other has t2, edited is
		// locked, validated has left WORKFLOW_DONE, and the b2 and ORDER documents fall outside
		// the filters.
		assertEquals(Arrays.asList(a.getId(), empty.getId()).stream().sorted().collect(Collectors.toList()), ids);
		DocumentBean taken = dao.getById(a.getId());
		assertEquals(DocumentState.REINTERPRETATION, taken.getState());
		assertTrue(taken.isLocked());
		assertEquals(DocumentBeanDaoMongo.SYSTEM_USER, taken.getUserEditingID());
		assertEquals(Arrays.asList("a", "empty"), names(dao.getDocumentOnReinterpretation()).stream().sorted().collect(Collectors.toList()));
		assertEquals(DocumentState.WORKFLOW_DONE, dao.getById(other.getId()).getState());
	}

	@Test
	public void exportListsFollowTheFolderOutput() {
		DocumentBean waiting = bean("waiting", b1, "INVOICE", DocumentState.VIDEOCODAGE_DONE);
		waiting.getDocumentOutputs().setOutput(new DocumentOutputFolder(DocumentOutput.STATE.WAITING));
		dao.save(waiting);
		DocumentBean sent = bean("sent", b1, "INVOICE", DocumentState.DOCUMENT_FINAL);
		sent.getDocumentOutputs().setOutput(new DocumentOutputFolder(DocumentOutput.STATE.SENT));
		dao.save(sent);
		DocumentBean none = bean("none", b2, "INVOICE", DocumentState.VIDEOCODAGE_DONE);

		// Only a folder output in WAITING counts: sent is SENT and none has no output.
		assertEquals(Arrays.asList("waiting"), names(dao.getWaitingDocuments()));
		assertEquals(Arrays.asList("waiting"), names(dao.getWaitingDocumentsByBuyer(b1.getId())));
		// A user of b2 sees none of b1's waiting documents.
		assertEquals(0, dao.countWaitingDocuments(userOf(b2.getId()), "_", "_"));
		// Of the given ids, sent is left out, and the rest come newest first: none, then waiting.
		assertEquals(Arrays.asList("none", "waiting"),
				names(dao.getNotSentDocumentFromId(new String[] {waiting.getId(), sent.getId(), none.getId()})));
	}

	@Test
	public void ocrPagesAreKeptPerDocumentSearchedAndRemovedWithIt() {
		DocumentBean a = bean("a", b1, null, DocumentState.WORKFLOW_DONE);
		DocumentBean b = bean("b", b1, null, DocumentState.WORKFLOW_DONE);
		// a is declared with 2 pages. The page DAO later finds pages added after this save, so
		// addNewRPage stores each page itself.
		a.setRdocument(new RDocument(new Rectangle(), a.getId(), 2));
		dao.save(a);
		a.getRdocument().addNewRPage(new RPage(1, new Rectangle(), Collections.emptyList(), "Invoice 12", 0));
		a.getRdocument().addNewRPage(new RPage(2, new Rectangle(), Collections.emptyList(), "Total: 40 EUR", 1));
		// Saving a page with a's id and number 2 replaces that page's text, as the first read
		// below shows.
		RPage replaced = new RPage(2, new Rectangle(0, 0, 10, 10), Collections.emptyList(), "Total (1+1): 42 EUR", 1);
		replaced.setDocumentBeanId(a.getId());
		new DocumentDetectionDaoMongo(mongo.db).save(replaced);
		b.setRdocument(new RDocument(new Rectangle(), b.getId(), 1));
		dao.save(b);
		b.getRdocument().addNewRPage(new RPage(1, new Rectangle(), Collections.emptyList(), "total (1+1)", 0));
		DocumentDetectionDaoMongo pages = new DocumentDetectionDaoMongo(mongo.db);

		assertEquals("Total (1+1): 42 EUR", dao.getById(a.getId()).getRdocument().getPage(2).getText());
		// The lighter read leaves pages unloaded.
		assertNull(dao.getByIdWithoutRPages(a.getId()).getRdocument().getPage(2));
		// The search ignores case and takes the brackets and plus sign literally, so TOTAL (1+1)
		// finds both documents.
		assertEquals(Arrays.asList(a.getId(), b.getId()).stream().sorted().collect(Collectors.toList()),
				StreamSupport.stream(pages.getDocumentIfContains("TOTAL (1+1)").spliterator(), false).sorted().collect(Collectors.toList()));
		// With an id list, only those documents are searched.
		assertEquals(Arrays.asList(b.getId()), pages.getDocumentIfContains("total (1+1)", Arrays.asList(b.getId())));
		// Removing a also removes its pages, so a's page 1 is gone and only b still matches
		// "total".
		dao.remove(a);
		assertNull(dao.getById(a.getId()));
		assertNull(pages.getPage(a.getId(), 1));
		assertEquals(Arrays.asList(b.getId()), pages.getDocumentIfContains("total"));
	}
}
