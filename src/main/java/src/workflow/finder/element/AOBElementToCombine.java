/*
 * Abstract contract for one slot in a combination: it reports how many alternatives it holds,
 * copies a chosen alternative into a combination list, and exposes the index IDs and the
 * expression and zone rules tied to it.
 */
package src.workflow.finder.element;

import com.drarotro.easycapture.core.business.document.builder.rules.expression.ARuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.position.ARuleIndexZone;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;

import java.util.List;

public abstract class AOBElementToCombine {
    public abstract int getElementNumber();
    public abstract boolean canBeGenerated();
    /**
     * Appends the alternative at position elementNumber, which should lie in 0 to
     * getElementNumber() minus one.
     */
    public abstract void addElement(List<DocumentIndexInfo> list, int elementNumber);

    public abstract List<String> getIndexIDs();

    public abstract List<ARuleIndexExpression> getExpressionRules();

    public abstract List<ARuleIndexZone> getZoneRules();
}
