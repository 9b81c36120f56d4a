/*
 * Picks which of several known buyers a captured document belongs to by fuzzy-matching the text of
 * its first page against each buyer's name, address, zip code and city, then records the winner on
 * the document bean. findBuyer fills five per-field match lists through the two
 * calculateSimilarity overloads, and getBuyerByRateSimilarity folds them into one weighted score
 * per buyer. The lists are instance fields rebuilt at the start of each findBuyer call, so one
 * call's matches are gone once the next call begins.
 */
package src.workflow.finder;

import com.google.inject.Inject;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.model.rdocument.RLine;
import com.drarotro.easycapture.core.model.rdocument.RPage;
import com.drarotro.easycapture.core.model.rdocument.RWord;
import com.drarotro.easycapture.core.services.external.SimilarityService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import play.Logger;

public class BuyerFinder {

    private static final Logger.ALogger logger = Logger.of(BuyerFinder.class);
    private final DocumentBeanDao docDao;
    private final SimilarityService similarityService;
    /**
     * Orders pairs by ascending similarity score.
     */
    private final Comparator<BuyerPair> comparator;
    /**
     * Each list holds the document text windows whose score against one buyer field passed that
     * field's threshold; filled by calculateSimilarity and read by getBuyerByRateSimilarity.
     */
    private List<BuyerPair> buyerPairslevenshteinName;
    private List<BuyerPair> buyerPairslevenshteinAdress;
    private List<BuyerPair> buyerPairslevenshteinZipCode;
    private List<BuyerPair> buyerPairslevenshteinCity;
    private List<BuyerPair> buyerPairslevenshteinCityZipCode;

    @Inject
    public BuyerFinder(DocumentBeanDao documentBeanDao,
                       final SimilarityService similarityService) {
        this.docDao = documentBeanDao;
        this.similarityService = similarityService;
        this.comparator = Comparator.comparingDouble(o -> o.rateSimilarity);
    }

    /**
     * The bean is saved only when a buyer was found; with no match it is left untouched and null
     * is returned.
     */
    public Buyer apply(final RDocument rdocument, DocumentBean bean, final List<Buyer> buyers) {
        final Buyer corporate = findBuyer(buyers, rdocument);

        if (corporate != null) {
            bean.setBuyer(corporate);
            this.docDao.save(bean);
            return corporate;
        }
        return null;
    }

    private Buyer findBuyer(final List<Buyer> buyers, final RDocument rdocument) {
        // A single candidate is returned without reading the document or scoring anything.
        if (buyers != null && buyers.size() == 1) {
            return buyers.get(0);
        }

        buyerPairslevenshteinName = new LinkedList<>();
        buyerPairslevenshteinAdress = new LinkedList<>();
        buyerPairslevenshteinZipCode = new LinkedList<>();
        buyerPairslevenshteinCity = new LinkedList<>();
        buyerPairslevenshteinCityZipCode = new LinkedList<>();

        // With no document or no first page the lists stay empty, so getBuyerByRateSimilarity
        // returns null.
        if (rdocument != null) {
            RPage firstPage = rdocument.getPage(1);
            if (firstPage != null) {
                for (Buyer corp : buyers) {
                    // Each line is scored both as a whole and word by word, so a field value can
                    // match a full line or a single token of it.
                    for (RLine extractedName : firstPage.getLines()) {
                        calculateSimilarity(extractedName.text(), corp);
                        for (RWord extractWord : extractedName.getElement()) {
                            calculateSimilarity(extractWord.text(), corp);
                        }
                    }
                }
            }

        }
        sortPairsLists();
        return getBuyerByRateSimilarity();
    }

    private void sortPairsLists() {
        buyerPairslevenshteinName.sort(comparator);
        buyerPairslevenshteinAdress.sort(comparator);
        buyerPairslevenshteinZipCode.sort(comparator);
        buyerPairslevenshteinCity.sort(comparator);
        buyerPairslevenshteinCityZipCode.sort(comparator);
    }

    private void calculateSimilarity(final String pText, final Buyer pBuyer) {

        // The document text is lowercased here and each buyer field below, so matching ignores
        // case.
        final String pTextLower = pText.toLowerCase();

        // The name is always compared; address, zip code and city are compared only when present.
        // Zip code alone needs a score above 0.95, every other field above 0.5.
        calculateSimilarity(buyerPairslevenshteinName, pBuyer, pTextLower, pBuyer.getName().toLowerCase(), .5);

        if (pBuyer.getAddress() != null) {
            // The address is tried whole and as every run of three consecutive words.
            for (final String pAdress : splitInStringList(pBuyer.getAddress(), 3)) {
                calculateSimilarity(buyerPairslevenshteinAdress, pBuyer, pTextLower, pAdress.toLowerCase(), .5);
            }
        }

        if (pBuyer.getZipCode() != null) {
            calculateSimilarity(buyerPairslevenshteinZipCode, pBuyer, pTextLower, pBuyer.getZipCode().toLowerCase(), .95);
        }

        if (pBuyer.getCity() != null) {
            calculateSimilarity(buyerPairslevenshteinCity, pBuyer, pTextLower, pBuyer.getCity().toLowerCase(), .5);
        }

        if (pBuyer.getCity() != null && pBuyer.getZipCode() != null) {
            // The combined form is the zip code, a space, then the city.
            calculateSimilarity(buyerPairslevenshteinCityZipCode, pBuyer, pTextLower, pBuyer.getZipCode().toLowerCase() + " " + pBuyer.getCity().toLowerCase(), .5);
        }
    }

    private void calculateSimilarity(List<BuyerPair> buyerList, final Buyer pBuyer,
                                     final String pText, final String pBuyerText, double minSimilarityRate) {
        // The document text is tried whole and as every run of five consecutive words; only
        // windows scoring strictly above minSimilarityRate are kept.
        for (String pTextSplitted : splitInStringList(pText, 5)) {
            BuyerPair buyerPairlevenshtein = new BuyerPair(pBuyer, pTextSplitted);
            buyerPairlevenshtein.rateSimilarity = similarityService.calculateTextSimilarity(pTextSplitted, pBuyerText);
            if (buyerPairlevenshtein.rateSimilarity > minSimilarityRate) {
                buyerList.add(buyerPairlevenshtein);
            }
        }
    }

    /**
     * Returns the full text first, then every window of nbWord consecutive space-separated tokens.
     * For "a b c d" with nbWord 3 the result is "a b c d", "a b c", "b c d"; with fewer tokens
     * than nbWord the loop bound is zero or negative and only the full text comes back. Repeated
     * spaces yield empty tokens that count as words.
     */
    private List<String> splitInStringList(String text, int nbWord) {

        List<String> listResult = new ArrayList<>();
        listResult.add(text);

        String listText[] = text.split(" ");

        for (int i = 0; i < listText.length - (nbWord - 1); i++) {
            String wordCombination = listText[i];
            for (int j = 1; j < nbWord; j++) {
                wordCombination += " " + listText[i + j];
            }
            listResult.add(wordCombination);
        }

        return listResult;
    }

    /**
     * Each buyer's total is a weighted sum of all its kept scores, not an average: weights are 0.3
     * for name, 2 for address, 0.5 for zip code and for city, 1 for zip code plus city. A name
     * score of 0.8 and an address score of 0.6 give 0.24 + 1.2 = 1.44.
     */
    private Buyer getBuyerByRateSimilarity() {

        HashMap<Buyer, Double> averageBuyer = new HashMap<>();

        fillAverageBuyer(averageBuyer, buyerPairslevenshteinName, .3);
        fillAverageBuyer(averageBuyer, buyerPairslevenshteinAdress, 2.);
        fillAverageBuyer(averageBuyer, buyerPairslevenshteinZipCode, .5);
        fillAverageBuyer(averageBuyer, buyerPairslevenshteinCity, .5);
        fillAverageBuyer(averageBuyer, buyerPairslevenshteinCityZipCode, 1.);

        Buyer resultBuyer = null;
        double rateOfBuyer = 0.0;

        // The highest total wins; the strict comparison keeps the first-seen buyer on a tie, and
        // HashMap iteration order decides which that is. No kept pairs means null.
        for (Map.Entry<Buyer, Double> entry : averageBuyer.entrySet()) {
            logger.debug("Average BUYER : " + entry.getKey().getName() + " - " + entry.getValue());
            if (resultBuyer == null) {
                resultBuyer = entry.getKey();
                rateOfBuyer = entry.getValue();
            } else if (rateOfBuyer < entry.getValue()) {
                resultBuyer = entry.getKey();
                rateOfBuyer = entry.getValue();
            }
        }

        return resultBuyer;
    }

    private void fillAverageBuyer(HashMap<Buyer, Double> averageBuyer, List<BuyerPair> buyerPairs, double coef) {
        for (BuyerPair bp : buyerPairs) {
            // Buyers are keyed by their own equals and hashCode.
            averageBuyer.put(bp.buyer, averageBuyer.getOrDefault(bp.buyer, 0.) + (bp.rateSimilarity * coef));
        }
    }

    /**
     * Links a buyer to one document text window; rateSimilarity is set after construction by
     * calculateSimilarity.
     */
    private class BuyerPair {
        public final Buyer buyer;
        public final String extractedBuyerName;
        public double rateSimilarity;

        public BuyerPair(Buyer buyer, String extractedBuyerName) {
            this.buyer = buyer;
            this.extractedBuyerName = extractedBuyerName;
        }
    }

}
