/*
 * Tests RPage zone lookups and text search on a fixed two-line page, then RDocument's page
 * loading, caching and saving through a DocumentDetectionDao written inline. Each call to the page
 * helper builds a new object with the same words, which lets the cache checks tell a cached page
 * from a freshly loaded one.
 */
package com.drarotro.easycapture.core.model.rdocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitPaginated;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.dao.bean.DocumentDetectionDao;
import com.drarotro.easycapture.core.model.physical.Rectangle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RPageTest {

	/**
	 * Builds a word whose box runs from (x1, y1) to (x2, y2).
	 */
	private static RWord w(String text, double x1, double y1, double x2, double y2) {
		return new RWord(text, new Rectangle(x1, y1, x2, y2));
	}

	/** "Facture N° 123" above "Total TTC 45,00 €" on a 1000 x 2000 page. */
	private static RPage page(int num) {
		RLine l1 = new RLine(new Rectangle(100, 100, 500, 140), Arrays.asList(w("Facture", 100, 100, 250, 140), w("N°", 270, 100, 320, 140), w("123", 340, 100, 500, 140)));
		RLine l2 = new RLine(new Rectangle(100, 200, 700, 240), Arrays.asList(w("Total", 100, 200, 200, 240), w("TTC", 220, 200, 300, 240), w("45,00", 320, 200, 450, 240), w("€", 470, 200, 500, 240)));
		// The page text is the two line texts joined by a newline; the last argument is one less
		// than the page number, so page 1 gets 0.
		return new RPage(num, new Rectangle(0, 0, 1000, 2000), Arrays.asList(l1, l2), l1.text() + "\n" + l2.text(), num - 1);
	}

	@Test
	public void zoneLookupsTakeTheWordsWhoseCentreIsInTheZone() {
		RPage p = page(1);
		// The zone 330..460 by 90..250 holds the centres of 123 (x 420) and 45,00 (x 385) but not
		// N° (295), TTC (260) or € (485); words from different lines are joined by a newline.
		assertEquals("123\n45,00", p.getTextOfZone(new Rectangle(330, 90, 460, 250)));
		assertEquals("Facture N° 123\nTotal TTC 45,00 €", p.getTextOfZone(new Rectangle(0, 0, 1000, 2000)));
		// The lower half of the page holds no word, so the result is an empty string rather than
		// null.
		assertEquals("", p.getTextOfZone(new Rectangle(0, 1000, 1000, 2000)));

		// Zone 300..520 takes 45,00 (centre 385) and € (485) but not TTC (260); the rectangle
		// returned is the union of their boxes, 320..500 by 200..240, not the zone itself.
		DetectionUnitSource d = p.getDetectionFromZone(new Rectangle(300, 190, 520, 250));
		assertEquals("45,00 €", d.getText());
		assertEquals(new Rectangle(320, 200, 500, 240), d.getRectangle());
		// When no word is found, the detection has empty text and keeps the queried zone as its
		// rectangle.
		DetectionUnitSource none = p.getDetectionFromZone(new Rectangle(0, 1000, 10, 1010));
		assertEquals("", none.getText());
		assertEquals(new Rectangle(0, 1000, 10, 1010), none.getRectangle());
	}

	@Test
	public void searchIgnoresCaseAccentsAndSpacesAndGivesWordsAndPage() {
		RPage p = page(3);
		// Leading, trailing and repeated spaces are ignored and case is folded; the hit spans
		// Total and TTC, so its box joins 100..200 and 220..300 into 100..300 and carries page
		// number 3.
		List<DetectionUnitPaginated> hits = p.searchText("  total   ttc ");
		assertEquals(1, hits.size());
		assertEquals("Total TTC", hits.get(0).getText());
		assertEquals(new Rectangle(100, 200, 300, 240), hits.get(0).getRectangle());
		assertEquals(3, hits.get(0).getNumPage());
		// An accented upper-case query still matches Facture, and a fragment inside a word (5,0 in
		// 45,00) returns the whole word; an empty query gives no hit.
		assertEquals("Facture", p.searchText("FACTURÉ").get(0).getText());
		assertEquals("45,00", p.searchText("5,0").get(0).getText());
		assertEquals(0, p.searchText("absent").size());
		assertEquals(0, p.searchText("").size());
	}

	@Test
	public void documentLoadsPagesThroughItsDaoAndStoresAddedOnes() {
		// stored only records which page numbers exist; getPage below builds a new page on every
		// call, so the identity checks show caching in RDocument, not in the DAO.
		Map<Integer, RPage> stored = new HashMap<>();
		List<RPage> saved = new ArrayList<>();
		DocumentDetectionDao dao = new DocumentDetectionDao() {
			public void save(RPage page) {
				saved.add(page);
			}

			public RPage getPage(String documentId, int numPage) {
				return "bean".equals(documentId) && stored.containsKey(numPage) ? page(numPage) : null;
			}

			public void removePage(String documentId, int numPage) {
			}

			public Iterable<String> getDocumentIfContains(String text) {
				return null;
			}

			public Iterable<String> getDocumentIfContains(String text, List<String> documentIds) {
				return null;
			}
		};
		stored.put(1, page(1));
		RDocument doc = new RDocument(new Rectangle(0, 0, 1000, 2000), "bean", 2);
		// Without a DAO the document cannot load a page and returns null.
		assertNull(doc.getPage(1));
		doc.setDocumentDetectionDao(dao);
		// Once the DAO is set, repeated getPage calls return the cached instance, while
		// getPageUncache asks the DAO again and gets a new object.
		assertSame(doc.getPage(1), doc.getPage(1));
		assertNotSame(doc.getPage(1), doc.getPageUncache(1));
		// Page 2 is within the page count but unknown to the DAO, so null comes back.
		assertNull(doc.getPage(2));

		// Zoned words are in percent of the page: Facture's 100..250 by 100..140 on a 1000 by 2000
		// page becomes 10..25 by 5..7.
		ZonedWord first = doc.getZonedWords().get(0);
		assertEquals("Facture", first.getText());
		assertEquals(new Rectangle(10, 5, 25, 7), first.getZone());

		// addNewRPage saves the page once through the DAO, sets its documentBeanId to the
		// document's, and caches it under its page number.
		RPage moved = page(1);
		moved.setDocumentBeanId("other");
		moved.setNumPage(2);
		doc.addNewRPage(moved);
		assertEquals(Arrays.asList(moved), saved);
		assertEquals("bean", moved.getDocumentBeanId());
		assertSame(moved, doc.getPage(2));
		// cachePage only stores in memory, so the save list stays at one page.
		doc.cachePage(page(1));
		assertEquals(1, saved.size());
	}
}
