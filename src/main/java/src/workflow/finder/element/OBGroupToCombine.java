/*
 * Treats a group of index extractors as a single slot in a combination, where each alternative is
 * a whole list of index values. The constructor caches the group's extractor IDs and then uses
 * them to keep only the expression and zone rules that depend on some index outside the group. It
 * also picks the extractors whose deduced values must be recomputed. recalculateIndex later uses
 * that selection to rebuild DEDUCED values once a full combination is known.
 */
package src.workflow.finder.element;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorSimpleGroup;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.ARuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.position.ARuleIndexZone;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class OBGroupToCombine extends AOBElementToCombine {
    /**
     * Each inner list is one alternative and is added whole to a combination.
     */
    private List<List<DocumentIndexInfo>> indexes;
    private DocIndexExtractorSimpleGroup docIndexExtractor;
    private List<DocIndexExtractorImpl> docIndexExtractorsToRecalculate; // les extracteurs d'index qui doivent être recalculés
    /**
     * Filled once in the constructor, and read by the rule filters and by the recalculation check.
     */
    private List<String> docIndexExtractorsIDs;
    /**
     * Rules with at least one input index outside the group, computed at construction.
     */
    private List<ARuleIndexExpression> rulesWithOutsideGroupIndex;
    private List<ARuleIndexZone> zoneRulesWithOutsideGroupIndex;

    public OBGroupToCombine(List<List<DocumentIndexInfo>> indexes, DocIndexExtractorSimpleGroup pGroupIndex) {
        this.indexes = indexes;
        this.docIndexExtractor = pGroupIndex;
        // The IDs must be computed before the two rule filters below, because those filters read
        // docIndexExtractorsIDs; pGroupIndex must not be null here.
        this.docIndexExtractorsIDs = pGroupIndex.getDocIndexExtractors().stream()
                .map(DocIndexExtractor::getId)
                .collect(Collectors.toList());
        this.rulesWithOutsideGroupIndex = this.getRulesWithOutsideGroupIndex();
        this.zoneRulesWithOutsideGroupIndex = this.getZoneRulesWithOutsideGroupIndex();

        // Runs last, so that every field read by the recalculation code is already set.
        this.searchExtractorsToRecalculate();
    }

    public DocIndexExtractorSimpleGroup getDocIndexExtractor() {
        return this.docIndexExtractor;
    }

    public void setDocIndexExtractor(DocIndexExtractorSimpleGroup docIndexExtractor) {
        this.docIndexExtractor = docIndexExtractor;
    }

    /**
     * Returns 0 when there is no group extractor.
     */
    public int getMaxIteration() {
        if (docIndexExtractor != null) {
            return docIndexExtractor.getMaxIterationNumber();
        }

        return 0;
    }

    public List<List<DocumentIndexInfo>> getIndexes() {
        return this.indexes;
    }

    public void setIndexes(List<List<DocumentIndexInfo>> indexes) {
        this.indexes = indexes;
    }

    public List<DocIndexExtractorImpl> getDocIndexExtractors() {
        if (this.docIndexExtractor != null) {
            return this.docIndexExtractor.getDocIndexExtractorImpls();
        }

        return Collections.emptyList();
    }

    public List<DocIndexExtractorImpl> getDocIndexExtractorstoRecalculate() {
        return this.docIndexExtractorsToRecalculate;
    }

    private void searchExtractorsToRecalculate() {
        // Each extractor is asked whether it must be recalculated, given the full list of
        // extractors in the group.
        if (this.getDocIndexExtractors() != null)
            this.docIndexExtractorsToRecalculate = this.getDocIndexExtractors().stream()
                    .filter(i -> i.shouldBeRecalculate(this.getDocIndexExtractors()))
                    .collect(Collectors.toList());
        else
            this.docIndexExtractorsToRecalculate = Collections.emptyList();
    }


    @Override
    public int getElementNumber() {
        return this.indexes.size();
    }

    @Override
    public boolean canBeGenerated() {
        // A group is never produced by deduction, so it always reports false.
        return false;
    }

    @Override
    public void addElement(List<DocumentIndexInfo> list, int elementNumber) {
        // Adds every value of the chosen alternative, so the combination grows by the size of that
        // inner list.
        list.addAll(this.indexes.get(elementNumber));
    }

    @Override
    public List<String> getIndexIDs() {
        return this.docIndexExtractorsIDs;
    }

    @Override
    public List<ARuleIndexExpression> getExpressionRules() {
        return this.rulesWithOutsideGroupIndex;
    }

    private List<ARuleIndexExpression> getRulesWithOutsideGroupIndex() {
        if (this.getDocIndexExtractors() == null) {
            return Collections.emptyList();
        }

        return this.getDocIndexExtractors().stream()
                .filter(e -> e.getRuleIndexExpressionList() != null)
                .flatMap(e -> e.getRuleIndexExpressionList().stream())
                .filter(r -> !this.docIndexExtractorsIDs.containsAll(r.getUsedIndexIDToCalculate()))
                .collect(Collectors.toList());
    }

    /**
     * Returns the list cached in the constructor; later changes to the extractor do not refresh
     * it.
     */
    @Override
    public List<ARuleIndexZone> getZoneRules() {
        return this.zoneRulesWithOutsideGroupIndex;
    }

    public List<ARuleIndexZone> getZoneRulesWithOutsideGroupIndex() {
        if (this.getDocIndexExtractors() == null) {
            return Collections.emptyList();
        }

        return this.getDocIndexExtractors().stream()
                .filter(e -> e.getRuleIndexZoneList() != null)
                .flatMap(e -> e.getRuleIndexZoneList().stream())
                .filter(r -> !this.docIndexExtractorsIDs.containsAll(r.getUsedIndexIDToCalculate()))
                .collect(Collectors.toList());
    }

    /**
     * Returns the same list instance when nothing needs recalculating; otherwise it returns a new
     * list in the same order with only the DEDUCED entries replaced.
     */
    public List<DocumentIndexInfo> recalculateIndex(List<DocumentIndexInfo> combination) {
        if (this.docIndexExtractorsToRecalculate.isEmpty()) {
            return combination;
        }

        return combination.stream()
                .map(c -> this.recalculIndexInfoIfNeeded(combination, c))
                .collect(Collectors.toList());
    }

    private DocumentIndexInfo recalculIndexInfoIfNeeded(List<DocumentIndexInfo> combination, DocumentIndexInfo c) {
        // Only deduced values are recomputed; detected values pass through unchanged.
        if (c.getSource() == IndexInfoSource.DEDUCED) {
            DocIndexExtractorImpl extractor = this.getIndexToRecalculateByIndexID(c.getId());
            if (extractor != null) {
                // Checks whether the IDs of the whole combination let the extractor deduce from
                // more than the group's own IDs.
                if (extractor.canDeduceWithMoreThanGivenIds(
                        combination.stream().map(AIndexInfo::getId).collect(Collectors.toList()),
                        this.docIndexExtractorsIDs)) {
                    // Works on a clone because the original object may also sit in other
                    // combinations built from the same alternative list.
                    DocumentIndexInfo newIndexInfo = c.cloneIndex();
                    newIndexInfo.setValue(new DetectionUnitSource(extractor.deduce(combination)));
                    return newIndexInfo;
                }
            }
        }

        return c;
    }

    /**
     * Linear search that returns the first extractor with a matching ID, or null if none of the
     * extractors to recalculate matches.
     */
    private DocIndexExtractorImpl getIndexToRecalculateByIndexID(String indexId) {
        for (DocIndexExtractorImpl extractor : this.docIndexExtractorsToRecalculate) {
            if (extractor.getId().equals(indexId)) {
                return extractor;
            }
        }

        return null;
    }
}
