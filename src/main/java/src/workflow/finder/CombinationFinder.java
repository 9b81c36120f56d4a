/*
 * Builds every list of document index values formed by taking one candidate from each element to
 * combine, keeping only lists that pass the zone and expression rules attached to those elements.
 * The public getCombination orders the elements, prunes group candidates when the cartesian
 * product would be too large, decides whether deduced values are allowed, and starts a depth-first
 * recursion over the elements. Along one path at most one element may be replaced by a deduced
 * value or skipped; after that, expression rules wait for the last step, where deduced values are
 * rebuilt from the full combination.
 */
package src.workflow.finder;

import com.google.inject.Inject;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.common.utils.ListOperationUtils;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.ARuleIndexExpression;
import com.drarotro.easycapture.core.business.document.builder.rules.expression.SearchConstraint;
import com.drarotro.easycapture.core.business.document.builder.rules.position.ARuleIndexZone;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import src.workflow.finder.element.AOBElementToCombine;
import src.workflow.finder.element.OBElementToCombine;
import src.workflow.finder.element.OBGroupToCombine;

public class CombinationFinder {

    /**
     * Default cap on the cartesian product size above which deduced values are turned off;
     * overridden by app.engine.valueDeduced.limitToAdd.
     */
    private final static int MAX_COMBINATION_LIMIT_TO_DEDUCEVALUES = 5_000;
    /**
     * Default cap on group product times alone-element product before candidates are pruned;
     * overridden by app.engine.cartesianProduct.withAloneIndex.maxSize.
     */
    private final static int DEFAULT_MAX_SIZE_CARTESIAN_WITH_ALONE_INDEX_PRODUCT = 500_000;
    private final IOBConfiguration conf;

    @Inject
    public CombinationFinder(final IOBConfiguration configuration) {
        this.conf = configuration;
    }

    /**
     * The sort mutates the caller's list, placing elements with the fewest candidates first, so
     * the recursion branches least at the top.
     */
    public List<List<DocumentIndexInfo>> getCombination(final List<AOBElementToCombine> sourceValues, boolean insertDeduceValues, final boolean pIsGroupCalculation) {
        // pre sort element
        sourceValues.sort(Comparator.comparingInt(AOBElementToCombine::getElementNumber));
        // reduce group result if necessary
        final List<OBGroupToCombine> groupToCombines = ListOperationUtils.filterAndCastList(sourceValues.stream(), OBGroupToCombine.class).collect(Collectors.toList());
        if (!groupToCombines.isEmpty()) {
            this.reduceGroupResultIfNecessary(sourceValues, groupToCombines);
        }
        // test if the number of combinations allows deduced values to be inserted
        boolean canDeduceNormalValues = insertDeduceValues;
        if (canDeduceNormalValues) {
            // The product of the non-zero element counts is the size of the cartesian product.
            // Zero-count elements are skipped so they do not make it 0. For counts 10, 20 and 30
            // the product is 6000, above the default of 5000, so deduction is turned off. The
            // product is computed in double so that it cannot overflow.
            double quotCalcul = sourceValues.stream().mapToInt(AOBElementToCombine::getElementNumber).filter(e -> e > 0).asDoubleStream().reduce(1, (a1, a2) -> a1 * a2);
            canDeduceNormalValues = quotCalcul <= conf.getInt("app.engine.valueDeduced.limitToAdd", MAX_COMBINATION_LIMIT_TO_DEDUCEVALUES);
        }
        // Recursion starts at element 0 with no prefix and no deduced value.
        return getCombination(sourceValues, groupToCombines, canDeduceNormalValues, false, null, 0, pIsGroupCalculation);
    }

    /**
     * Prunes in stages while group product times alone-element product stays at or above the cap,
     * never removing a locked value: first group index sets holding an unlocked deduced index,
     * then sets holding high-unit indexes, then values page by page from the earliest. For
     * example, 1,000 group combinations times 600 element combinations is 600,000, which meets the
     * default cap and triggers pruning.
     */
    private void reduceGroupResultIfNecessary(List<AOBElementToCombine> sourceValues, List<OBGroupToCombine> groupToCombines) {
        final List<OBElementToCombine> elementToCombines = ListOperationUtils.filterAndCastList(sourceValues.stream(), OBElementToCombine.class).collect(Collectors.toList());
        // This alone-element product stays fixed through the first two stages because only groups
        // are trimmed there.
        double quotCalcul = this.getMaxCombinationIterationElement(elementToCombines);
        int maxSizeWithAloneIndex = conf.getInt("app.engine.cartesianProduct.withAloneIndex.maxSize", DEFAULT_MAX_SIZE_CARTESIAN_WITH_ALONE_INDEX_PRODUCT);
        if (this.getMaxCombinationIterationGroup(groupToCombines) * quotCalcul >= maxSizeWithAloneIndex) {
            groupToCombines.forEach(g -> g.getIndexes().removeIf(idxs -> idxs.stream().anyMatch(idx -> (!idx.getLockValue() && idx.isDeduced()))));
        }
        if (this.getMaxCombinationIterationGroup(groupToCombines) * quotCalcul >= maxSizeWithAloneIndex) {
            int maxGroupIteration = groupToCombines.stream().mapToInt(OBGroupToCombine::getMaxIteration).max().orElse(0);
            // The iteration never drops below 2, so unlocked indexes with a unit below 2 survive
            // this stage.
            while (this.getMaxCombinationIterationGroup(groupToCombines) * quotCalcul >= maxSizeWithAloneIndex && maxGroupIteration > 1) {
                int maxIteration = maxGroupIteration;
                groupToCombines.forEach(g -> g.getIndexes().removeIf(idxs -> idxs.stream().anyMatch(idx -> (!idx.getLockValue() && idx.getIdUnit() >= maxIteration))));
                maxGroupIteration--;
            }
            // Page lists are taken once, sorted ascending; each round cuts the earliest remaining
            // page and all before it, and the stage ends when both lists are down to one page, so
            // the latest page in each list is never cut.
            final List<Integer> groupNbPage = groupToCombines.stream().flatMapToInt(c -> c.getIndexes().stream().flatMapToInt(i -> i.stream().mapToInt(AIndexInfo::getNumPage))).distinct().sorted().boxed().collect(Collectors.toList());
            final List<Integer> aloneNbPage = elementToCombines.stream().flatMapToInt(i -> i.getValues().stream().mapToInt(AIndexInfo::getNumPage)).distinct().sorted().boxed().collect(Collectors.toList());
            // The element product is recomputed here because alone values are now being removed.
            while (this.getMaxCombinationIterationGroup(groupToCombines) * this.getMaxCombinationIterationElement(elementToCombines) >= maxSizeWithAloneIndex && (groupNbPage.size() > 1 || aloneNbPage.size() > 1)) {
                if (aloneNbPage.size() > 1) {
                    final int pageAlone = aloneNbPage.get(0);
                    aloneNbPage.remove(0);
                    elementToCombines.forEach(e -> e.getValues().removeIf(v -> (!v.getLockValue() && v.getNumPage() <= pageAlone)));
                }
                // Group pages are cut only when trimming alone pages was not enough for this
                // round.
                if (groupNbPage.size() > 1 && (this.getMaxCombinationIterationGroup(groupToCombines) * this.getMaxCombinationIterationElement(elementToCombines) >= maxSizeWithAloneIndex)) {
                    final int pageGroup = groupNbPage.get(0);
                    groupNbPage.remove(0);
                    groupToCombines.forEach(e -> e.getIndexes().removeIf(idxs -> idxs.stream().anyMatch(idx -> (!idx.getLockValue() && idx.getNumPage() <= pageGroup))));
                }
            }
        }
    }

    private double getMaxCombinationIterationGroup(List<OBGroupToCombine> groupToCombines) {
        return groupToCombines.stream().mapToInt(AOBElementToCombine::getElementNumber).filter(e -> e > 0).asDoubleStream().reduce(1, (a1, a2) -> a1 * a2);
    }

    private double getMaxCombinationIterationElement(List<OBElementToCombine> groupToCombines) {
        return groupToCombines.stream().mapToInt(AOBElementToCombine::getElementNumber).filter(e -> e > 0).asDoubleStream().reduce(1, (a1, a2) -> a1 * a2);
    }

    /**
     * Extends pStartCombination with one choice for the current element and recurses to the next.
     * canDeduceValues allows one deduced or skipped element further down; deduceValueInserted
     * means a deduced or skipped element is already on this path. Past the last element it returns
     * an empty list.
     */
    private List<List<DocumentIndexInfo>> getCombination(final List<AOBElementToCombine> sourceValues, final List<OBGroupToCombine> groupToCombines, boolean canDeduceValues, boolean deduceValueInserted, List<DocumentIndexInfo> pStartCombination, int iElementToCombine, final boolean pIsGroupCalculation) {

        if (iElementToCombine >= sourceValues.size()) {
            return Collections.emptyList();
        }
        boolean isLastStep = iElementToCombine >= sourceValues.size() - 1;
        int iNextElement = iElementToCombine + 1;

        List<List<DocumentIndexInfo>> finalCombination = new LinkedList<>();

        // get all constraint involved in the combination
        final AOBElementToCombine elementToCombine = sourceValues.get(iElementToCombine);
        // Rules are limited to those held by elements up to this one that use at least one ID of
        // the current element and that hasEnoughIndexToProcess accepts for the IDs seen so far, so
        // a rule is not checked at steps that do not touch its IDs.
        final List<AOBElementToCombine> subSourceValue = sourceValues.subList(0, iNextElement);
        final List<String> indexIdsAvailable = getAvailableIDs(subSourceValue);
        final List<ARuleIndexExpression> ruleExpression = getApplicableExpressionRule(subSourceValue, indexIdsAvailable, elementToCombine.getIndexIDs());
        final List<ARuleIndexZone> ruleZone = getApplicableZoneRule(subSourceValue, indexIdsAvailable, elementToCombine.getIndexIDs());
        // After a deduced value, the last step checks every rule whose indexes are all present.
        final List<ARuleIndexExpression> ruleExpressionAfterDeduction = (deduceValueInserted && isLastStep)
                ? getApplicableExpressionRule(sourceValues, indexIdsAvailable, indexIdsAvailable) : null;

        // add elements one by one
        for (int i = 0; i < elementToCombine.getElementNumber(); i++) {
            // Each candidate works on its own copy of the prefix, so sibling branches never share
            // a list.
            List<DocumentIndexInfo> combination = pStartCombination != null ? new ArrayList<>(pStartCombination) : new ArrayList<>();
            elementToCombine.addElement(combination, i);
            // check zone rules
            if (this.checkRulesZone(combination, ruleZone)) {
                // Once a deduced value is in the path, expression rules wait until the last step.
                // Deduced values are rebuilt from the full combination there before every rule
                // that applies to it is checked.
                if (deduceValueInserted) {
                    if (isLastStep) {
                        combination = this.calculDeducedIndex(sourceValues, combination);
                        // check rules expression
                        if (this.checkRulesIndex(combination, ruleExpressionAfterDeduction)) {
                            finalCombination.add(combination);
                        }
                    } else {
                        finalCombination.addAll(this.getCombination(sourceValues, groupToCombines, false, true, combination, iNextElement, pIsGroupCalculation));
                    }
                } else {
                    // check rules expression
                    if (this.checkRulesIndex(combination, ruleExpression)) {
                        if (isLastStep) {
                            finalCombination.add(combination);
                        } else {
                            // Without a deduction the current permission to deduce carries on to
                            // later elements.
                            finalCombination.addAll(this.getCombination(sourceValues, groupToCombines, canDeduceValues, false, combination, iNextElement, pIsGroupCalculation));
                        }
                    }

                }
            }
        }

        // add combination with deduced value if possible
        if (canDeduceValues && !deduceValueInserted && elementToCombine.canBeGenerated()) {
            // The deduced value is built from the prefix alone, then each group recalculates its
            // indexes against the new list. The cast requires any element reporting canBeGenerated
            // to be an OBElementToCombine. Zone rules are not applied on this branch.
            List<DocumentIndexInfo> combination = pStartCombination != null ? new ArrayList<>(pStartCombination) : new ArrayList<>();
            // add value by deduction
            combination.add(((OBElementToCombine) elementToCombine).createIndexInfo(combination));
            // recalculate group
            for (final OBGroupToCombine g : groupToCombines) {
                combination = g.recalculateIndex(combination);
            }
            // Skipped when a combination with the same formatted values is already in the result.
            if (!containAlreadyBestCombination(finalCombination, combination)) {
                if (isLastStep) {
                    // check rules expression
                    if (this.checkRulesIndex(combination, ruleExpression)) {
                        finalCombination.add(combination);
                    }
                } else {
                    // Later elements run with deduction off and deduceValueInserted on, so this
                    // path holds one deduced value at most.
                    finalCombination.addAll(this.getCombination(sourceValues, groupToCombines, false, true, combination, iNextElement, pIsGroupCalculation));
                }
            }
        }

        // add combination without the current element if necessary
        if (canDeduceValues && !pIsGroupCalculation && !containAlreadyBestCombination(finalCombination, pStartCombination)) {

            // The skip branch leaves the current element out. It is off for group calculations,
            // and its recursive call passes pIsGroupCalculation and deduceValueInserted as true,
            // so no later element is skipped and expression rules wait for the last step. At
            // element 0 the prefix is null, and checkRulesIndex rejects a null or empty list.
            if (isLastStep) {
                if (this.checkRulesIndex(pStartCombination, ruleExpression)) {
                    finalCombination.add(pStartCombination);
                }
            } else {
                finalCombination.addAll(this.getCombination(sourceValues, groupToCombines, false, true, pStartCombination, iNextElement, true));
            }

        }

        return finalCombination;
    }

    /**
     * Concatenates the IDs of the given elements in order; duplicates are kept.
     */
    private List<String> getAvailableIDs(final List<AOBElementToCombine> sourceValues) {
        final List<String> ids = new ArrayList<>(sourceValues.size());
        for (final AOBElementToCombine elem : sourceValues) {
            ids.addAll(elem.getIndexIDs());
        }
        return ids;
    }

    /**
     * Rules with SearchConstraint.None are never returned; a rule listed by two elements is added
     * twice.
     */
    private List<ARuleIndexExpression> getApplicableExpressionRule(final List<AOBElementToCombine> sourceValues, final List<String> indexIdsAvailable, final List<String> pRelevantIDs) {
        final List<ARuleIndexExpression> rules = new ArrayList<>();
        for (final AOBElementToCombine elem : sourceValues) {
            for (final ARuleIndexExpression rule : elem.getExpressionRules()) {
                if (rule.getSearchConstraint() != SearchConstraint.None && pRelevantIDs.stream().anyMatch(rule::isIndexUsed) && rule.hasEnoughIndexToProcess(indexIdsAvailable)) {
                    rules.add(rule);
                }
            }
        }
        return rules;
    }

    private List<ARuleIndexZone> getApplicableZoneRule(final List<AOBElementToCombine> sourceValues, final List<String> indexIdsAvailable, final List<String> relevantIDs) {
        final List<ARuleIndexZone> rules = new ArrayList<>();
        for (final AOBElementToCombine elem : sourceValues) {
            for (final ARuleIndexZone rule : elem.getZoneRules()) {
                if (relevantIDs.stream().anyMatch(rule::isIndexUsed) && rule.hasEnoughIndexToProcess(indexIdsAvailable)) {
                    rules.add(rule);
                }
            }
        }
        return rules;
    }

    /**
     * Replaces each deduced index with a fresh one from the OBElementToCombine sharing its ID,
     * built from the whole combination passed in, so a deduced value can depend on values chosen
     * after it. Non-deduced indexes, and deduced ones with no matching element, pass through
     * unchanged; order is kept.
     */
    private List<DocumentIndexInfo> calculDeducedIndex(final List<AOBElementToCombine> sourceValues, final List<DocumentIndexInfo> combination) {
        final List<DocumentIndexInfo> resultList = new ArrayList<>(combination.size());
        for (final DocumentIndexInfo idx : combination) {
            DocumentIndexInfo idxToAdd = idx;
            if (idx.isDeduced()) {
                for (final AOBElementToCombine elem : sourceValues) {
                    if (elem instanceof OBElementToCombine && ((OBElementToCombine) elem).getId().equals(idx.getId())) {
                        idxToAdd = ((OBElementToCombine) elem).createIndexInfo(combination);
                        break;
                    }
                }
            }
            resultList.add(idxToAdd);
        }
        return resultList;
    }

    /**
     * True if any stored combination matches under compareCombinations; a null candidate never
     * matches.
     */
    private boolean containAlreadyBestCombination(final List<List<DocumentIndexInfo>> combinations, final List<DocumentIndexInfo> newCombination) {
        for (final List<DocumentIndexInfo> combination : combinations) {
            if (this.compareCombinations(combination, newCombination)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two combinations match when they have the same size and every formatted value of the new one
     * occurs in the old one, ignoring order and index IDs. A null formatted value never matches,
     * and repeats are not counted, so a, a matches a, b.
     */
    private boolean compareCombinations(final List<DocumentIndexInfo> combination, final List<DocumentIndexInfo> newCombination) {
        if (combination != null && newCombination != null && combination.size() == newCombination.size()) {
            for (final DocumentIndexInfo idxA : newCombination) {
                boolean found = false;
                for (final DocumentIndexInfo idxB : combination) {
                    if (idxA.getFormattedValue() != null && idxA.getFormattedValue().equals(idxB.getFormattedValue())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A null or empty combination fails; null rules pass; otherwise every rule must accept the
     * combination.
     */
    private boolean checkRulesZone(final List<DocumentIndexInfo> combination, final List<ARuleIndexZone> rules) {
        if (combination != null && !combination.isEmpty()) {
            if (rules == null) {
                return true;
            }
            for (final ARuleIndexZone rule : rules) {
                if (!rule.isRuleValid(combination)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same contract as checkRulesZone, applied to expression rules.
     */
    private boolean checkRulesIndex(final List<DocumentIndexInfo> combination, final List<ARuleIndexExpression> rules) {
        if (combination != null && !combination.isEmpty()) {
            if (rules == null) {
                return true;
            }
            for (final ARuleIndexExpression rule : rules) {
                if (!rule.isRuleValid(combination)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
