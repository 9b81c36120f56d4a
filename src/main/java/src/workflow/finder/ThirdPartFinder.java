/*
 * Identifies which known third party a document belongs to and records the outcome on the
 * DocumentBean. apply loads the generic third-party template of the document's type, extracts that
 * template's indexes from the document, and drops values matching the buyer's exclusions. It then
 * searches the buyer's third parties by fuzzy value similarity, with keyword zones as fallback and
 * as tie-breaker. When that search gives no third party with an ID and the buyer allows sharing,
 * the same search runs over shareable third parties and the result is stored as a SharedThirdPart.
 * Last, the best extracted value for each template extractor is stored as a DetectedThirdPart.
 */
package src.workflow.finder;

import com.google.inject.Inject;
import com.drarotro.beehive.engine.BeeHiveEngine;
import com.drarotro.common.utils.DataUtil;
import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.TemplateEngine;
import com.drarotro.easycapture.core.business.document.builder.extractor.ElementExtractorFullText;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.DetectedThirdPart;
import com.drarotro.easycapture.core.model.part.SharedThirdPart;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.keyword.ThirdPartKeyword;
import com.drarotro.easycapture.core.model.part.keyword.ThirdPartKeywords;
import com.drarotro.easycapture.core.model.part.value.AValueInfo;
import com.drarotro.easycapture.core.model.part.value.DetectedValueInfo;
import com.drarotro.easycapture.core.model.part.value.ValueInfo;
import com.drarotro.easycapture.core.model.rdocument.RDocument;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.services.external.SimilarityService;
import com.drarotro.easycapture.core.services.keyword.ThirdPartKeywordService;
import com.drarotro.easycapture.core.services.template.ThirdPartTemplateService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import play.Logger;

public class ThirdPartFinder {

  private static final Logger.ALogger logger = Logger.of(ThirdPartFinder.class);

  private final ThirdPartService thirdPartService;

  private final BeeHiveEngine beeHiveEngine;

  private final ThirdPartKeywordService thirdPartKeywordService;

  private final SimilarityService similarityService;

  private final ThirdPartTemplateService thirdPartTemplateService;

  private final DocumentTypeDAO documentTypeDAO;

  private final TemplateEngine templateEngine;

  @Inject
  public ThirdPartFinder(ThirdPartService thirdPartService, BeeHiveEngine beeHiveEngine, ThirdPartKeywordService thirdPartKeywordService, SimilarityService similarityService, ThirdPartTemplateService pThirdPartTemplateService,
      DocumentTypeDAO documentTypeDAO, TemplateEngine pTemplateEngine) {
    this.thirdPartService = thirdPartService;
    this.beeHiveEngine = beeHiveEngine;
    this.thirdPartKeywordService = thirdPartKeywordService;
    this.similarityService = similarityService;
    this.thirdPartTemplateService = pThirdPartTemplateService;
    this.documentTypeDAO = documentTypeDAO;
    this.templateEngine = pTemplateEngine;
  }


  public ThirdPart apply(RDocument rdocument, DocumentBean bean, Buyer buyer) {
    long start = System.currentTimeMillis();
    DocumentType documentType = documentTypeDAO.getByID(bean.getDocumentType());
    // Cleared before the early returns so a document whose type or template cannot be loaded keeps
    // no previously assigned third party.
    bean.setSharedThirdPart(null);
    bean.setThirdPart(null);
    if (documentType == null) {
      return null;
    }

    String thirdPartTypeID = documentType.getThirdPartTypeID();

    ThirdPartTemplate thirdPartGenericTemplate = thirdPartTemplateService.loadByThirdPartType(thirdPartTypeID);
    if (thirdPartGenericTemplate == null) {
      return null;
    }

    // Indexes come back grouped under integer keys; getStringDocIndexesMap flattens them into one
    // list of cleaned values with duplicates removed.
    Map<Integer, List<DocumentIndexInfo>> corporatePageIndexes = templateEngine.getIndexInfos(thirdPartGenericTemplate.getExtractorsImpl(), rdocument, null, null, null);
    List<DetectedValueInfo> indexes = getStringDocIndexesMap(corporatePageIndexes, buyer);

    ThirdPart thirdPartFound = getThirdPart(thirdPartGenericTemplate, buyer, bean, rdocument, indexes, thirdPartTypeID);
    // The shared search is extra: the buyer's own result is still what apply returns and what the
    // detected values are built from.
    if ((thirdPartFound == null || thirdPartFound.getId() == null) && buyer != null && buyer.getThirdPartSharable()) {
      tryToGetSharedThirdPart(thirdPartGenericTemplate, bean, rdocument, indexes, thirdPartTypeID);
    }

    buildDetectedThirdPart(thirdPartGenericTemplate, bean, thirdPartFound, indexes, thirdPartTypeID);

    long end = System.currentTimeMillis();
    logger.debug("TIME THIRD PART FINDER: " + (end - start) + " ms");
    return thirdPartFound;
  }

  /**
   * Value similarity is tried first when there are extracted values; keywords are tried when that
   * gives nothing or an empty third party, and only if the template defines keywords. Without a
   * buyer neither search runs. The result is never null, because a new ThirdPart of the type
   * stands in for no match, and it is stored on the bean.
   */
  private ThirdPart getThirdPart(ThirdPartTemplate template, Buyer buyer, DocumentBean bean, RDocument rdoc, List<DetectedValueInfo> indexes, String thirdPartTypeID) {
    ThirdPart thirdPart = null;
    if (buyer != null) {
      if (indexes != null && !indexes.isEmpty()) {
        Iterable<ThirdPart> corps = thirdPartService.getThirdPartsByBuyerAndDifferentValue(buyer.getId(), indexes, thirdPartTypeID);
        thirdPart = getScoredCorporates(corps, indexes, template, rdoc);
      }
      if (thirdPart == null || thirdPart.knowIfEmpty()) {
        if (!template.getKeywords().isEmpty()) {
          thirdPart = getThirdPartWithKeywords(template, buyer, rdoc, thirdPartTypeID);
        }
      }
    }
    if (thirdPart == null) {
      thirdPart = new ThirdPart(thirdPartTypeID);
    }
    bean.setThirdPart(thirdPart);
    return thirdPart;
  }

  /**
   * Same two-step search as getThirdPart but over shareable third parties instead of the buyer's
   * own. A match is stored with the ID of the buyer's third party whose name is most similar to
   * it, when one exists, as a suggestion.
   */
  private void tryToGetSharedThirdPart(ThirdPartTemplate template, DocumentBean bean, RDocument rdoc, List<DetectedValueInfo> indexes, String thirdPartTypeID) {
    ThirdPart thirdPart = null;
    if (indexes != null && !indexes.isEmpty()) {
      //Try to obtain corporate with "shared" flag to true.
      Iterable<ThirdPart> corps = thirdPartService.getSharableThirdPartsByBuyerAndDifferentValue(indexes, thirdPartTypeID);
      thirdPart = getScoredCorporates(corps, indexes, template, rdoc);
    }
    if (thirdPart == null || thirdPart.knowIfEmpty()) {
      if (!template.getKeywords().isEmpty()) {
        //Try to obtain corporate with "shared" flag to true with the keywords registered in the corporate
        thirdPart = getShareableThirdPartWithKeywords(template, rdoc, thirdPartTypeID);
      }
    }
    SharedThirdPart sharedThirdPart = null;
    if (thirdPart != null) {
      ThirdPart suggestedThirdpart = thirdPartService.getBestSimilarThirdPart(thirdPart.getName(), bean.getTemplateID(), bean.getBuyer().getId());
      sharedThirdPart = new SharedThirdPart(thirdPart.getId());
      if (suggestedThirdpart != null) {
        sharedThirdPart.setSuggestedThirdPartID(suggestedThirdpart.getId());
      }
    }
    bean.setSharedThirdPart(sharedThirdPart);
  }

  /**
   * Only a best score above zero counts as a match. When several candidates share that score, the
   * keywords of those candidates decide; if none of their keywords match, the first tied candidate
   * in the iterable's order wins.
   */
  private ThirdPart getScoredCorporates(Iterable<ThirdPart> thirdParts, List<DetectedValueInfo> pValues, ThirdPartTemplate template, RDocument rDocument) {
    OBPairValue<List<ThirdPart>, Double> thirdPartFound = null;
      if (thirdParts != null && thirdParts.iterator().hasNext()) {
          if (pValues != null && !pValues.isEmpty()) {
              thirdPartFound = getBestThirdParts(thirdParts, pValues);
          }
      }
    if (thirdPartFound != null && thirdPartFound.getValue() > 0 && !thirdPartFound.getKey().isEmpty()) {
      if(thirdPartFound.getKey().size() > 1) {
        ThirdPart thirdPartFromKeyword = getThirdPartWithKeywordContent(template, rDocument ,thirdPartFound.getKey());
        if(thirdPartFromKeyword != null){
          return thirdPartFromKeyword;
        }
      }
      return thirdPartFound.getKey().get(0);
    }
    return null;
  }


  /**
   * The reduction keeps the highest score and merges lists on equal scores; for scores A 1.6, B
   * 0.9 and C 1.6 the result is [A, C] with 1.6. Candidates scoring 0 join the starting pair, but
   * getScoredCorporates rejects a zero total.
   */
  private OBPairValue<List<ThirdPart>, Double> getBestThirdParts(Iterable<ThirdPart> thirdParts, List<DetectedValueInfo> pValues) {
    return StreamSupport.stream(thirdParts.spliterator(), false)
        .map(t -> {
          List<ThirdPart> thirdPartList = new ArrayList<>();
          thirdPartList.add(t);
          return new OBPairValue<>(thirdPartList, this.getThirdPartSimilarityScore(pValues, t));
        })
        .reduce(new OBPairValue<>(new ArrayList<>(), 0.0),
            (a, b) -> {
              if (a.getValue().compareTo(b.getValue()) == 0) {
                a.getKey().addAll(b.getKey());
                return a;
              } else {
                return a.getValue() > b.getValue() ? a : b;
              }
            });
  }

  /**
   * Sums, over the third party's ValueInfo values, the similarity of every extracted value with
   * the same ID, counting only similarities above 0.75. For example, extracted values scoring 0.9
   * and 0.5 against one stored value add 0.9. Value infos of other types add nothing.
   */
  private double getThirdPartSimilarityScore(List<DetectedValueInfo> pValues, ThirdPart t) {
    return ListOperationUtils.filterAndCastList(t.getValues().stream(), ValueInfo.class).mapToDouble(tValue -> pValues.stream()
        .filter(v -> tValue.getId().equals(v.getId()) && v.getValue() != null)
        .mapToDouble(v -> {
          double similarity = similarityService.calculateTextSimilarity(v.getValue(), tValue.getValue());
          if (similarity > 0.75) {
            return similarity;
          }
          return 0;
        })
        .sum())
        .sum();
  }

  private ThirdPart getThirdPartWithKeywords(ThirdPartTemplate template, Buyer buyer, RDocument rDocument, String thirdPartTypeID) {
    // Keywords are per buyer and then narrowed to the third-party type being searched.
    ThirdPartKeywords keywords = thirdPartKeywordService.getKeywordsByBuyerId(buyer.getId());
    if (keywords != null) {
      List<ThirdPartKeyword> keywordFilter = keywords.getKeywordsByThirdPartType(thirdPartTypeID);
      return getThirdPartWithKeywordContent(template, keywordFilter, rDocument);
    }
    return null;
  }

  private ThirdPart getShareableThirdPartWithKeywords(ThirdPartTemplate template, RDocument rDocument, String thirdPartTypeID) {
    List<ThirdPartKeyword> keywords = thirdPartKeywordService.getAllShareableKeywords(thirdPartTypeID);
    return getThirdPartWithKeywordContent(template, keywords, rDocument);
  }

  /**
   * Takes the first ID, in the iteration order of the map returned by the weighting engine, that
   * the service can load; the weights themselves are not compared here.
   */
  private ThirdPart getThirdPartWithKeywordContent(ThirdPartTemplate template, List<ThirdPartKeyword> keywords, RDocument rDocument) {
    Map<Object, Double> result = getThirdPartsFromKeywords(template, keywords, rDocument);
    if (result != null && result.size() > 0) {
      for (Map.Entry<Object, Double> objectDoubleEntry : result.entrySet()) {
        String thirdPartId = (String) objectDoubleEntry.getKey();
        ThirdPart thirdPartTemp = thirdPartService.getThirdPartById(thirdPartId);
        if (thirdPartTemp != null) {
          return thirdPartTemp;
        }
      }
    }
    return null;
  }

  /**
   * Tie-break version: only the tied candidates' own keywords are weighted, and only IDs among
   * those candidates are accepted.
   */
  private ThirdPart getThirdPartWithKeywordContent(ThirdPartTemplate template, RDocument rDocument, List<ThirdPart> thirdParts) {
    List<ThirdPartKeyword> keywords = thirdParts.stream()
        .flatMap(thirdPart -> thirdPart.getKeywords().stream())
        .collect(Collectors.toList());
    Map<Object, Double> result = getThirdPartsFromKeywords(template, keywords, rDocument);
    if (result != null && result.size() > 0) {
      for (Map.Entry<Object, Double> objectDoubleEntry : result.entrySet()) {
        String thirdPartId = (String) objectDoubleEntry.getKey();
        ThirdPart thirdPartTemp = ListOperationUtils.firstOrDefault(thirdParts, thirdPart -> thirdPart.getId().equals(thirdPartId));
        if (thirdPartTemp != null) {
          return thirdPartTemp;
        }
      }
    }
    return null;
  }

  /**
   * Keyword weighting needs a full-text extractor in the template; with no keywords or no such
   * extractor the result is null, which callers treat as no match.
   */
  private Map<Object, Double> getThirdPartsFromKeywords(ThirdPartTemplate template, List<ThirdPartKeyword> keywords, RDocument rDocument) {

    if (keywords == null || keywords.isEmpty()) {
      return null;
    }

    ElementExtractorFullText extractor = null;
    for (DocIndexExtractorImpl e : template.getExtractorsImpl()) {
      if (e.getValueExtractor() instanceof ElementExtractorFullText) {
        extractor = (ElementExtractorFullText) e.getValueExtractor();
        break;
      }
    }

    if (extractor != null) {
      //Adapt the keyword zones to the document rectangle before weighting
      keywords.forEach(k -> {
        // Each keyword's zone is converted against this document's rectangle so zones and the
        // document's zoned words are compared on the same basis.
        k.changeZoneInPercentFrom(rDocument.getRectangle());
      });
      return beeHiveEngine.applyWeightedZone(rDocument.getZonedWords().stream(), keywords.stream());
    }
    return null;
  }

  private List<DetectedValueInfo> getStringDocIndexesMap(Map<Integer, List<DocumentIndexInfo>> corporatePageIndexes, Buyer buyer) {
    List<String> infosToExclude = new ArrayList<>();
    if (buyer != null) {
      // Exclusions get the same cleaning as extracted values in removeExcludeValues, so both sides
      // are compared in the same form.
      buyer.getInfosToExlude().forEach(e -> infosToExclude.add(DataUtil.cleanWithDotString(e).trim()));
    }
    List<DetectedValueInfo> indexes = new ArrayList<>();
    for (Map.Entry<Integer, List<DocumentIndexInfo>> corporatePageIndex : corporatePageIndexes.entrySet()) {
      List<DetectedValueInfo> remainingValues = removeExcludeValues(corporatePageIndex.getValue(), infosToExclude);
      indexes.addAll(remainingValues);
    }
    // distinct relies on DetectedValueInfo equality to drop values repeated across groups.
    return indexes.
        stream().
        distinct().
        collect(Collectors.toList());

  }

  private List<DetectedValueInfo> removeExcludeValues(List<DocumentIndexInfo> indexInfos, List<String> excludedValues) {
    // Each value keeps both its cleaned text, used for matching, and its raw text, with its
    // rectangle and page.
    return indexInfos.
        stream().
        map(v -> new DetectedValueInfo(v.getId(), DataUtil.cleanWithDotString(v.getValue().getText()), v.getValue().getText(), v.getValue().getRectangle(), v.getNumPage())).
        filter(v -> !containOrContainSomethingLike(excludedValues, v.getValue())).
        collect(Collectors.toList());
  }

  /**
   * Case-insensitive, and it tests whether an exclusion contains the value, not the reverse:
   * exclusion "acme corp ltd" drops the value "ACME Corp", but the value "ACME Corp Ltd Paris" is
   * kept. A null value is never excluded.
   */
  private boolean containOrContainSomethingLike(List<String> excludeValues, String value) {
    if (value != null) {
      for (String excludeValue : excludeValues) {
        if (excludeValue.toLowerCase().contains(value.toLowerCase())) {
          return true;
        }
      }
    }
    return false;
  }

  private DetectedThirdPart buildDetectedThirdPart(ThirdPartTemplate template, DocumentBean bean, ThirdPart thirdPart, List<DetectedValueInfo> indexInfos, String thirdPartTypeID) {

    List<DetectedValueInfo> detectedValueInfos = buildDetectedValueInfos(template, thirdPart, indexInfos);

    DetectedThirdPart detectedThirdPart = new DetectedThirdPart("", "", thirdPartTypeID, detectedValueInfos);
    bean.setDetectedThirdPart(detectedThirdPart);
    return detectedThirdPart;
  }

  /**
   * Produces one entry per template extractor, in template order; an extractor with no extracted
   * value gets a placeholder with empty texts, no rectangle and page -1.
   */
  private List<DetectedValueInfo> buildDetectedValueInfos(ThirdPartTemplate template, ThirdPart thirdPart, List<DetectedValueInfo> indexInfos) {

    List<DetectedValueInfo> detectedValueInfos = new ArrayList<>();

    if (template != null && template.getExtractors() != null && !template.getExtractors().isEmpty()) {
      template.getExtractors().forEach((e) -> {
        AValueInfo valueInfo = thirdPart.getValueInfo(e.getId());
        if (indexInfos.stream().anyMatch(i -> i.getId().equals(e.getId()))) {
          List<DetectedValueInfo> listFiltered = indexInfos.stream().filter(i -> i.getId().equals(e.getId())).collect(Collectors.toList());
          OBPairValue<DetectedValueInfo, Double> pairFound = listFiltered.stream()
              .map(iFiltered -> {
                // When the matched third party holds a ValueInfo for this ID, candidates are
                // scored by similarity to that stored value.
                if (valueInfo != null && valueInfo instanceof ValueInfo) {
                  return new OBPairValue<>(iFiltered, similarityService.calculateTextSimilarity(((ValueInfo) valueInfo).getValue(), iFiltered.getValue()));
                } else {
                  // Otherwise candidates are scored by text length, with the first candidate's
                  // length multiplied by 1000 so it nearly always wins: "ABC" first scores 3000
                  // against 8 for a later "ABCDEFGH".
                  double length = iFiltered.getValue().length();
                  if (listFiltered.indexOf(iFiltered) == 0) {
                    length = (length * 1000);
                  }
                  return new OBPairValue<>(iFiltered, length);
                }

              })
              .reduce(new OBPairValue<>(null, 0.0),
                  (a, b) -> {
                    // The earlier candidate survives only when it scores strictly higher and its
                    // text is not contained in the later one's; ties go to the later candidate,
                    // and "ACME" at 0.9 loses to a later "ACME SA" at 0.8 because the longer text
                    // contains it.
                    if (a.getValue() > b.getValue() && !this.containsValue(a.getKey(), b.getKey())) {
                      return a;
                    } else {
                      return b;
                    }
                  });


          if (pairFound != null) {
            DetectedValueInfo detectedValueInfo = pairFound.getKey();
            detectedValueInfos.add(detectedValueInfo);
          } else {
            detectedValueInfos.add(new DetectedValueInfo(e.getId(), "", "", null, -1));
          }
        } else {
          detectedValueInfos.add(new DetectedValueInfo(e.getId(), "", "", null, -1));
        }
      });

    }
    return detectedValueInfos;
  }

  /**
   * True when the second value's text contains the first's; a null pair or null text gives false.
   */
  private boolean containsValue(DetectedValueInfo pV1, DetectedValueInfo pV2) {
    return pV1 != null && pV1.getValue() != null && pV2 != null && pV2.getValue() != null && pV2.getValue().contains(pV1.getValue());
  }

}
