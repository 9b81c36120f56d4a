/*
 * Runs every activated script extractor of a template against a document's flat indexes and writes
 * each non-null result back into the same FlatDocumentIndexes object. calculateScriptedIndexes
 * walks the extractors in template order on that one object, so a later script is evaluated
 * against indexes that already hold earlier script results. calculateScriptIndex looks up the
 * extractor's parent to choose one of three cases: a single top-level index, a member of a group
 * evaluated once per unit, or an article-line column evaluated once per line. Single and group
 * values go through evaluateOrReUseValue, which keeps a locked value from the bean instead of
 * rerunning the script; article-line values are always recomputed.
 */
package src.workflow.finder;

import com.google.inject.Inject;
import com.drarotro.easycapture.core.business.document.builder.DocIndexArticleLine;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorSimpleGroup;
import com.drarotro.easycapture.core.business.document.builder.DocIndexScriptExtractor;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.services.scripting.ScriptService;
import com.drarotro.easycapture.core.template.Template;

import java.util.List;

public class ScriptedIndexesFinder {
	
	private final ScriptService scriptService;
	
	@Inject
	private ScriptedIndexesFinder(ScriptService pScriptService) {
		this.scriptService = pScriptService;
	}
	
	public FlatDocumentIndexes calculateScriptedIndexes(FlatDocumentIndexes pDocumentIndexes, Template template, DocumentBean bean) {
		FlatDocumentIndexes documentIndexes = pDocumentIndexes;
		for(DocIndexScriptExtractor scriptExtractor : template.getScriptExtractors()) {
			if (scriptExtractor.getIsActivated()) {
				// calculateScriptIndex returns the object it was given, so the reassignment keeps
				// the same indexes throughout the loop.
				documentIndexes = calculateScriptIndex(template, documentIndexes, scriptExtractor, bean);
			}
		}
		return documentIndexes;
	}
	
	private FlatDocumentIndexes calculateScriptIndex(Template template, FlatDocumentIndexes pDocumentIndexes, DocIndexScriptExtractor scriptExtractor, DocumentBean bean) {
		
		// The lookup yields the extractor itself when it is a top-level index, or the container
		// that holds it; a null result, or a container of another type, leaves the indexes
		// untouched.
		DocIndexExtractor parentExtractor = template.getExtractorOrParentExtractorByID(scriptExtractor.getId());

		if (parentExtractor != null) {
			if (parentExtractor == scriptExtractor) {
				// Single
				evaluateOrReUseValue(pDocumentIndexes, scriptExtractor, bean, null, 1);
			} else if (parentExtractor instanceof DocIndexExtractorSimpleGroup) {
				calculateIndexInGroup(pDocumentIndexes, scriptExtractor, (DocIndexExtractorSimpleGroup) parentExtractor, bean);
				// Group
			} else if (parentExtractor instanceof DocIndexArticleLine) {
				// Article line
				calculateIndexInArticleLine(pDocumentIndexes, scriptExtractor, bean, (DocIndexArticleLine) parentExtractor);
			}
		}
		return pDocumentIndexes;
	}
	
	/**
	 * A group script runs once for every unit that any sibling extractor in the group has
	 * produced, so its values line up with the group's rows.
	 */
	private FlatDocumentIndexes calculateIndexInGroup(FlatDocumentIndexes pDocumentIndexes, DocIndexScriptExtractor pExtractor, DocIndexExtractorSimpleGroup pGroupExtractor, DocumentBean bean) {
		List<DocumentIndexInfo> indexes = pDocumentIndexes.getFlattenInfos();
		int maxIdUnit = 0; 
		for(DocIndexExtractor extractor:pGroupExtractor.getDocIndexExtractorImpls()) {
			// Highest unit among the indexes of this sibling; for example, sibling A with units 1
			// and 2 and sibling B with unit 3 give maxIdUnit 3, so the script runs for units 1, 2
			// and 3. With no sibling indexes the loop below does not run.
			int tmaxIdUnit = indexes.stream().filter(indexInfo-> indexInfo.getId().equals(extractor.getId())).mapToInt(AIndexInfo::getIdUnit).max().orElse(0);
			if (tmaxIdUnit > maxIdUnit) {
				maxIdUnit = tmaxIdUnit;
			}
		}
		for(int i=1; i<=maxIdUnit; i++) {
			evaluateOrReUseValue(pDocumentIndexes, pExtractor, bean, pGroupExtractor.getId(), i);
		}
		return pDocumentIndexes;
	}
	
	private FlatDocumentIndexes evaluateOrReUseValue(FlatDocumentIndexes pDocumentIndexes, DocIndexScriptExtractor pExtractor, DocumentBean bean, String pGroupID, int idUnit) {
		IndexInfo generatedIndex;
		IndexInfo oldIndexInfo = null;
		if (bean != null && bean.getFlatDocumentIndexes() != null) {
			oldIndexInfo = bean.getFlatDocumentIndexes().getIndexInfoByID(pExtractor.getId(), idUnit);
		}
		// A stored value is kept only when the extractor allows locking and the bean's previous
		// value for the same ID and unit is flagged locked; the locked value is then written into
		// the new indexes as is.
		if (pExtractor != null && pExtractor.getAllowLock() && oldIndexInfo != null && oldIndexInfo.getLockValue()) {
			// Reuse locked values without recalculation.
			generatedIndex = oldIndexInfo;
		} else {
			generatedIndex = scriptService.evaluateScriptedIndex(pExtractor, pDocumentIndexes.getIndexInfos(), idUnit, pGroupID, bean);
		}
		// A null script result leaves any existing value for this ID and unit unchanged.
		if (generatedIndex!=null) {
			pDocumentIndexes.updateIndexInfo(generatedIndex);
		}
		return pDocumentIndexes;
	}
	
	private FlatDocumentIndexes calculateIndexInArticleLine(FlatDocumentIndexes pDocumentIndexes, DocIndexScriptExtractor pExtractor, DocumentBean bean, DocIndexArticleLine pDocIndexArticleLine) {
		
		for(ArticleLineInfo articleLine:pDocumentIndexes.getArticleLines(pDocIndexArticleLine.getId())) {
			
			// Each line is evaluated with its own unit and ID, and the result is stored on the
			// line rather than on the top-level indexes; no lock check is made here.
			IndexInfo generatedIndex = scriptService.evaluateScriptedIndex(pExtractor, pDocumentIndexes.getIndexInfos(), articleLine.getIdUnit(), articleLine.getId(), bean);
			
			if (generatedIndex!=null) {
				articleLine.updateIndexInfo(generatedIndex);
			}
		}
		
		return pDocumentIndexes;
	}
}
