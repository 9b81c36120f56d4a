/*
 * Wraps one index extractor together with its candidate values so that each value can be picked as
 * a separate alternative in a combination. The id and name are copied from the extractor when it
 * is built. The rule and ID getters return empty lists when the extractor or its rule lists are
 * null. createIndexInfo builds a new value from the other indexes when the extractor can deduce
 * one.
 */
package src.workflow.finder.element;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.ARuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.position.ARuleIndexZone;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;

import java.util.Collections;
import java.util.List;

public class OBElementToCombine extends AOBElementToCombine {
    private String id;
    private String name;
    private List<DocumentIndexInfo> values;

    private DocIndexExtractorImpl extractor;

    /**
     * With a null extractor, id and name stay null, and the rule and ID getters fall back to empty
     * lists.
     */
    public OBElementToCombine(DocIndexExtractorImpl pExtractor, List<DocumentIndexInfo> pValues) {
        this.values = pValues;
        this.extractor = pExtractor;
        if (pExtractor != null) {
            this.id = pExtractor.getId();
            this.name = pExtractor.getDocIndexName();
        }
    }

    public DocIndexExtractorImpl getExtractor() {
        return this.extractor;
    }

    public void setExtractor(DocIndexExtractorImpl extractor) {
        this.extractor = extractor;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only this getter guards against null; getElementNumber and addElement read the field
     * directly, so they need the list to be set.
     */
    public List<DocumentIndexInfo> getValues() {
        if (this.values == null) {
            return Collections.emptyList();
        }
        return values;
    }

    public void setValues(List<DocumentIndexInfo> values) {
        this.values = values;
    }

    @Override
    public int getElementNumber() {
        // Each value is one alternative, so a list of three values lets addElement take positions
        // 0, 1 or 2.
        return this.values.size();
    }

    @Override
    public boolean canBeGenerated() {
        // Reads the extractor without a null check, so it must be set before this is called.
        return this.extractor.isDeductible();
    }

    @Override
    public void addElement(List<DocumentIndexInfo> list, int elementNumber) {
        // Adds exactly one entry, the same object held in values; a position outside the list
        // throws IndexOutOfBoundsException.
        list.add(this.values.get(elementNumber));
    }

    @Override
    public List<String> getIndexIDs() {
        if (extractor == null) {
            return Collections.emptyList();
        }
        // An element stands for a single index, so its ID list has at most one entry.
        return Collections.singletonList(extractor.getId());
    }

    @Override
    public List<ARuleIndexExpression> getExpressionRules() {
        if (extractor == null || extractor.getRuleIndexExpressionList() == null) {
            return Collections.emptyList();
        }

        return extractor.getRuleIndexExpressionList();
    }

    @Override
    public List<ARuleIndexZone> getZoneRules() {
        if (extractor == null || extractor.getRuleIndexZoneList() == null) {
            return Collections.emptyList();
        }

        return extractor.getRuleIndexZoneList();
    }

    /**
     * Builds a DEDUCED index info with -1 as the first argument, an empty first detection unit and
     * a second one that wraps the value the extractor deduces from the given indexes.
     */
    public DocumentIndexInfo createIndexInfo(List<DocumentIndexInfo> indexes) {
        return extractor.buildIndexInfo(-1,
                IndexInfoSource.DEDUCED,
                new DetectionUnitSource(),
                new DetectionUnitSource(extractor.deduce(indexes)));
    }
}
