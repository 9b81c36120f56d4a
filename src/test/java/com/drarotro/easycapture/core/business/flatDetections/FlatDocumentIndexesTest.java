/*
 * Builds a flat set of detected indexes: a date, AMOUNT on units 1 and 2, and an article line
 * holding a quantity. It checks trimming and formatting by type, and lookups that keep article
 * line values apart unless asked. It also checks that updating by id and unit replaces an existing
 * index or adds a new one.
 */
package com.drarotro.easycapture.core.business.flatDetections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.model.bean.DocIndexType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FlatDocumentIndexesTest {

	/**
	 * An index whose id and label are the same, read from page 1 of the document with no label
	 * source, holding the given text on the given unit.
	 */
	static DocumentIndexInfo info(String id, DocIndexType type, String text, int unit) {
		DocumentIndexInfo i = new DocumentIndexInfo(id, id, type, 1, IndexInfoSource.DOCUMENT, null, new DetectionUnitSource(text));
		i.setIdUnit(unit);
		return i;
	}

	private static FlatDocumentIndexes sample() {
		ArticleLineInfo line = new ArticleLineInfo("LINES", "Lines", 1);
		line.addIndexInfo(info("QTY", DocIndexType.DECIMAL, " 1 000,5 ", 1));
		List<AIndexInfo> infos = new ArrayList<>(List.of(info("DATE", DocIndexType.DATE, " 1/2/21 ", 1),
				info("AMOUNT", DocIndexType.DECIMAL, "12,30", 1), info("AMOUNT", DocIndexType.DECIMAL, "7", 2), line));
		return new FlatDocumentIndexes(infos);
	}

	@Test
	public void valuesAreFormattedByTypeAndTrimmedInArticleLinesToo() {
		FlatDocumentIndexes indexes = sample();
		indexes.trimValues();
		assertEquals("1/2/21", indexes.getIndexInfoByID("DATE").getValue().getText());
		indexes.formatIndexes();
		assertEquals("01/02/2021", indexes.getIndexInfoByID("DATE").getValue().getText());
		assertEquals("12.30", indexes.getIndexInfoByID("AMOUNT").getValue().getText());
		assertEquals("1000.5", indexes.getArticleLines().get(0).getIndexDocumentIndexInfoByID("QTY").getValue().getText());
		// Copies each formatted text into its proposition, so the later edit of the value leaves
		// the proposition at 01/02/2021.
		indexes.fillTextPropositionByCapture();
		indexes.getIndexInfoByID("DATE").getValue().setText("02/02/2021");
		assertEquals("01/02/2021", indexes.getIndexInfoByID("DATE").getTextProposition());
		assertEquals("1000.5", indexes.getArticleLines("LINES").get(0).getDocumentIndexInfos().get(0).getTextProposition());
	}

	@Test
	public void lookupsSeparateDocumentValuesFromArticleLines() {
		FlatDocumentIndexes indexes = sample();
		// Three entries are document values: DATE and both AMOUNTs. The flattened list replaces
		// the article line with its QTY, giving four.
		assertEquals(3, indexes.getIndexInfosFilter().size());
		assertEquals(4, indexes.getFlattenInfos().size());
		assertEquals(2, indexes.getIndexInfosByID("AMOUNT", false).size());
		assertTrue(indexes.getIndexInfosByID("QTY", false).isEmpty());
		// QTY lives in the article line, so it is found only when article lines are included.
		assertEquals(1, indexes.getIndexInfosByID("QTY", true).size());
		assertEquals("7", ((DocumentIndexInfo) indexes.getIndexInfoByID("AMOUNT", 2)).getValue().getText());
		// A lookup by id and unit also returns the article line object itself.
		assertSame(indexes.getArticleLines().get(0), indexes.getIndexInfoByID("LINES", 1));
		assertTrue(indexes.getArticleLines("OTHER").isEmpty());
	}

	@Test
	public void updateReplacesTheSameIdAndUnitOrAdds() {
		FlatDocumentIndexes indexes = sample();
		DocumentIndexInfo newUnit2 = info("AMOUNT", DocIndexType.DECIMAL, "8", 2);
		// Same id and unit, so the new object takes the old one's place and the count stays 4;
		// unit 3 is new, so the next update adds a fifth.
		indexes.updateIndexInfo(newUnit2);
		assertSame(newUnit2, indexes.getIndexInfoByID("AMOUNT", 2));
		assertEquals(4, indexes.getIndexInfos().size());
		indexes.updateIndexInfo(info("AMOUNT", DocIndexType.DECIMAL, "9", 3));
		assertEquals(5, indexes.getIndexInfos().size());
	}
}
