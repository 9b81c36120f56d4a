package com.drarotro.beehive.engine;

import com.drarotro.easycapture.core.model.part.keyword.ThirdPartKeyword;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.rdocument.ZonedWord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Weighs keyword zones against the words of a document. A keyword all of whose words are on the
 * document inside its zone (percent of the page) counts 1 for its owner, found elsewhere 0.5;
 * owners come back best first, only those with a score.
 */
public class BeeHiveEngine {

	private static final double IN_ZONE = 1.0;
	private static final double OUT_OF_ZONE = 0.5;

	/** Scores of the third parts (by id) whose keywords are on the document. */
	public Map<Object, Double> applyWeightedZone(Stream<ZonedWord> words, Stream<ThirdPartKeyword> keywords) {
		return applyWeightedZone(words.collect(Collectors.toList()), keywords, ThirdPartKeyword::getThirdPartID, ThirdPartKeyword::getKeyword, ThirdPartKeyword::getZone);
	}

	/** Scores of the owners of the keywords, best first. */
	public <K> Map<Object, Double> applyWeightedZone(List<ZonedWord> words, Stream<K> keywords, Function<K, Object> owner, Function<K, String> text,
													 Function<K, Rectangle> zone) {
		Map<String, List<ZonedWord>> wordsByToken = new HashMap<>();
		words.forEach(w -> tokens(w.getText()).forEach(t -> wordsByToken.computeIfAbsent(t, x -> new ArrayList<>()).add(w)));
		Map<Object, Double> scores = new HashMap<>();
		keywords.forEach(k -> {
			double score = score(wordsByToken, text.apply(k), zone.apply(k));
			if (score > 0 && owner.apply(k) != null) {
				scores.merge(owner.apply(k), score, Double::sum);
			}
		});
		return scores.entrySet().stream().sorted(Map.Entry.<Object, Double>comparingByValue().reversed())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
	}

	/** The tokens of a keyword are looked for among those of the words (a word such as "Dupont-Martin" gives two). */
	private static double score(Map<String, List<ZonedWord>> wordsByToken, String keyword, Rectangle zone) {
		List<String> tokens = tokens(keyword);
		if (tokens.isEmpty()) {
			return 0;
		}
		if (tokens.stream().allMatch(t -> wordsByToken.getOrDefault(t, List.of()).stream().anyMatch(w -> inZone(w, zone)))) {
			return IN_ZONE;
		}
		if (zone != null && wordsByToken.keySet().containsAll(tokens)) {
			return OUT_OF_ZONE;
		}
		return 0;
	}

	/** The text in lower case without accents, split at every character that is not a letter or a digit. */
	private static List<String> tokens(String text) {
		return Arrays.stream(RPage.normalize(text).split("[^\\p{Alnum}]+")).filter(t -> !t.isEmpty()).collect(Collectors.toList());
	}

	private static boolean inZone(ZonedWord w, Rectangle zone) {
		return zone == null || zone.isNullRectangle() || (w.getZone() != null && zone.contains(w.getZone().getCenter()));
	}
}
