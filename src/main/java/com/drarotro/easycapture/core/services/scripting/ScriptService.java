package com.drarotro.easycapture.core.services.scripting;

import com.drarotro.easycapture.core.business.document.builder.DocIndexScriptExtractor;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.IndexInfo;
import com.drarotro.easycapture.core.model.bean.DocumentBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import play.Logger;

/**
 * Computes scripted indexes with the JavaScript engine. The script reads the values of the other
 * indexes in the map "values" (index id to text: the document's indexes, those of the same group
 * unit or article line winning) and "buyer" / "thirdPart" (names, or null); the value of its last
 * expression is the value of the index (null or undefined: nothing computed).
 */
public class ScriptService {

	private static final Logger.ALogger logger = Logger.of(ScriptService.class);

	private final ThreadLocal<ScriptEngine> engines = ThreadLocal.withInitial(() -> {
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
		if (engine == null) {
			throw new IllegalStateException("No JavaScript engine on the class path");
		}
		return engine;
	});

	/**
	 * The index computed by the script for the given unit (1 for an index standing alone) of the
	 * group or article line (null for an index standing alone), or null.
	 */
	public IndexInfo evaluateScriptedIndex(DocIndexScriptExtractor extractor, List<? extends IndexInfo> currentIndexes, int idUnit, String groupOrArticleLineId,
										   DocumentBean bean) {
		if (extractor.getScript() == null || extractor.getScript().isBlank()) {
			return null;
		}
		Map<String, String> values = new HashMap<>();
		for (IndexInfo info : currentIndexes) {
			if (info instanceof DocumentIndexInfo && (info.getIdUnit() == 1 || info.getIdUnit() == idUnit)) {
				DocumentIndexInfo d = (DocumentIndexInfo) info;
				if (info.getIdUnit() == idUnit || !values.containsKey(d.getId())) {
					values.put(d.getId(), d.getValue().getText());
				}
			}
		}
		for (IndexInfo info : currentIndexes) {
			if (info instanceof ArticleLineInfo && info.getId().equals(groupOrArticleLineId) && info.getIdUnit() == idUnit) {
				((ArticleLineInfo) info).getDocumentIndexInfos().forEach(d -> values.put(d.getId(), d.getValue().getText()));
			}
		}
		ScriptEngine engine = engines.get();
		Bindings bindings = engine.createBindings();
		bindings.put("values", values);
		bindings.put("buyer", bean != null && bean.getBuyer() != null ? bean.getBuyer().getName() : null);
		bindings.put("thirdPart", bean != null && bean.getThirdPart() != null ? bean.getThirdPart().getName() : null);
		Object result;
		try {
			result = engine.eval(extractor.getScript(), bindings);
		} catch (ScriptException | RuntimeException e) {
			logger.warn("Script of index " + extractor.getId() + " failed: " + e.getMessage());
			return null;
		}
		if (result == null) {
			return null;
		}
		String text = result instanceof Double && ((Double) result) == Math.rint((Double) result) && !((Double) result).isInfinite()
				? String.valueOf(((Double) result).longValue()) : String.valueOf(result);
		DocumentIndexInfo info = new DocumentIndexInfo(extractor.getId(), extractor.getDocIndexName(), extractor.getDocIndexType(), 0, IndexInfoSource.DEDUCED,
				null, new DetectionUnitSource(text));
		info.setIdUnit(idUnit);
		return info;
	}
}
