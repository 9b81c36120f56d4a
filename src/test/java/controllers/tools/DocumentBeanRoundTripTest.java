/*
 * Checks that a DocumentBean filled with nested and polymorphic parts comes back unchanged from
 * two round trips: saved to and read from an in-memory MongoDB through Jongo, and written to and
 * parsed from Play's Json. Equality is judged on the Play JSON tree of each copy against the tree
 * of the original, so a field the JSON writer leaves out is not compared. assertSubclassesKept
 * then checks that the concrete classes behind the input way, the outputs and the index infos are
 * restored, not only their base types.
 */
package controllers.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.FakeIndexInfo;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.bean.LockableObject;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput.STATE;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputDMS;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputFolder;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutputScript;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;
import org.jongo.Jongo;
import org.jongo.MongoCollection;
import org.junit.Test;

import play.libs.Json;

public class DocumentBeanRoundTripTest {

	/**
	 * One bean with a field of each awkward kind: a date, an enum list, a nested document, a
	 * subclassed input way, three kinds of output, a state history and nested index infos.
	 */
	private static DocumentBean sample() {
		DocumentBean bean = new DocumentBean();
		bean.setDocumentNumber(42);
		// The date carries a millisecond part (…123), which must survive both stores for the trees
		// to match.
		bean.setCreation(new Date(1_600_000_000_123L));
		bean.setState(DocumentState.WORKFLOW_DONE);
		bean.setLockedObjects(List.of(LockableObject.THIRDPART));
		bean.setRdocument(new RDocument(new Rectangle(0, 0, 2480, 3508), null, 2));
		bean.setInputWay(new DMSFolderInputWay(new DMSFolder("F1")));
		ThirdPart thirdPart = new ThirdPart();
		thirdPart.setId(new ObjectId().toHexString());
		thirdPart.setName("Supplier");
		bean.setThirdPart(thirdPart);
		bean.getDocStatesManager().addDocState("u1", "alice", DocumentState.VIDEOCODAGE_DONE, 1200);
		// Three outputs of different classes, later fetched back by their OutputType.
		bean.getDocumentOutputs().setOutput(new DocumentOutputDMS(STATE.SENT, "D1", null));
		bean.getDocumentOutputs().setOutput(new DocumentOutputFolder(STATE.WAITING));
		bean.getDocumentOutputs().setOutput(new DocumentOutputScript());
		bean.getDocumentOutputs().setStateSuccess(DocumentState.DOCUMENT_FINAL);
		// A document-level index with both a label source and a value source, and its value
		// locked.
		DocumentIndexInfo total = new DocumentIndexInfo("TOTAL", "Total", DocIndexType.DECIMAL, 1, IndexInfoSource.DOCUMENT,
				new DetectionUnitSource("Total", new Rectangle(1, 2, 3, 4), "Total"), new DetectionUnitSource("12.50"));
		total.setLockValue(true);
		// An article line holding its own index, so polymorphism is checked one level down as
		// well.
		ArticleLineInfo line = new ArticleLineInfo("LINES", "Lines", 2);
		line.addIndexInfo(new DocumentIndexInfo("QTY", "Qty", DocIndexType.DECIMAL, 2, IndexInfoSource.DEDUCED, null, new DetectionUnitSource("3")));
		// Order matters: assertSubclassesKept reads the infos at positions 0, 1 and 2.
		bean.setFlatDocumentIndexes(new FlatDocumentIndexes(List.of(total, line, new FakeIndexInfo(new DetectionUnitSource("x")))));
		return bean;
	}

	/**
	 * Runs on each restored bean, checking concrete classes by position and by output type.
	 */
	private static void assertSubclassesKept(DocumentBean bean) {
		assertTrue(bean.getInputWay() instanceof DMSFolderInputWay);
		assertEquals("F1", bean.getInputWay().getPath());
		assertTrue(bean.getDocumentOutputs().getOutput(OutputType.DMS) instanceof DocumentOutputDMS);
		assertTrue(bean.getDocumentOutputs().getOutput(OutputType.FOLDER) instanceof DocumentOutputFolder);
		assertTrue(bean.getDocumentOutputs().getOutput(OutputType.SCRIPT) instanceof DocumentOutputScript);
		List<AIndexInfo> infos = bean.getFlatDocumentIndexes().getIndexInfos();
		assertTrue(infos.get(0) instanceof DocumentIndexInfo && infos.get(1) instanceof ArticleLineInfo && infos.get(2) instanceof FakeIndexInfo);
		assertTrue(((ArticleLineInfo) infos.get(1)).getIndexInfos().get(0) instanceof DocumentIndexInfo);
	}

	@Test
	public void beanComesBackEqualFromMongoAndFromPlayJson() {
		// The instance is discarded, so only its constructor's effect counts, and it runs before
		// sample() and every Json call.
		new CustomJsonMapper();
		DocumentBean bean = sample();
		// An in-memory server bound to a local address, so no external database is needed.
		MongoServer server = new MongoServer(new MemoryBackend());
		MongoClient client = new MongoClient(new ServerAddress(server.bind()));
		try {
			MongoCollection beans = new Jongo(client.getDB("roundtrip")).getCollection("beans");
			// Saving assigns the bean's id, which the next line asserts.
			beans.save(bean);
			assertNotNull(bean.getId());
			// The stored hex id is turned back into an ObjectId to find the document.
			DocumentBean fromMongo = beans.findOne(new ObjectId(bean.getId())).as(DocumentBean.class);
			JsonNode expected = Json.toJson(bean);
			// The JSON tree exposes the id under "id" as the same hex string.
			assertEquals(bean.getId(), expected.get("id").asText());
			assertEquals(expected, Json.toJson(fromMongo));
			// Parsed from the expected tree itself, then written again to compare tree with tree.
			DocumentBean fromJson = Json.fromJson(expected, DocumentBean.class);
			assertEquals(expected, Json.toJson(fromJson));
			assertSubclassesKept(fromMongo);
			assertSubclassesKept(fromJson);
		} finally {
			client.close();
			server.shutdownNow();
		}
	}
}
