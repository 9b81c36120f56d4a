/*
 * Checks that applyWeightedZone matches keywords across case, accents and punctuation, and gives a
 * match outside the keyword's zone less weight.
 */
package com.drarotro.beehive.engine;

import static org.junit.Assert.assertEquals;

import com.drarotro.easycapture.core.model.part.keyword.ThirdPartKeyword;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.ZonedWord;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;

public class BeeHiveEngineTest {

	@Test
	public void keywordsAreFoundInWordsJoinedByPunctuationInOrOutOfTheirZone() {
		List<ZonedWord> words = List.of(new ZonedWord("Dupont-Martin", new Rectangle(10, 10, 20, 12), 1),
				new ZonedWord("l'Électricité", new Rectangle(60, 60, 70, 62), 1));
		Rectangle topLeft = new Rectangle(0, 0, 50, 50);

		Map<Object, Double> scores = new BeeHiveEngine().applyWeightedZone(words.stream(), Stream.of(new ThirdPartKeyword("DUPONT MARTIN", topLeft, "TP1", "S"),
				new ThirdPartKeyword("L'electricite", topLeft, "TP2", "S"), new ThirdPartKeyword("Gaz", null, "TP3", "S")));

		// TP1's word lies inside topLeft and scores 1.0, TP2's word lies outside it and scores
		// 0.5, and TP3 matches nothing, so it is absent from the map.
		assertEquals(Map.of("TP1", 1.0, "TP2", 0.5), scores);
	}
}
