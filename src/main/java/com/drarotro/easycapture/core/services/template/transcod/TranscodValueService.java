package com.drarotro.easycapture.core.services.template.transcod;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue.CONTEXT_SOURCE;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodTransport;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.override.OverrideTranscodValue;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.dao.template.transcod.OverrideTranscodValueDAO;
import com.drarotro.easycapture.core.dao.template.transcod.TranscodValueDAO;
import com.drarotro.easycapture.core.model.docData.DocIndexes;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import play.Logger;

/**
 * Transcoding tables: a value found for an index is replaced by another one. Tables exist for a
 * third party, a buyer and the whole application (source "APPLICATION_SOURCE"), each for one
 * template or for every template; the narrowest table that knows a value wins ("loop": third party,
 * then its buyer, then the application).
 */
public class TranscodValueService {

	private static final Logger.ALogger logger = Logger.of(TranscodValueService.class);
	public static final String APPLICATION_SOURCE = "APPLICATION_SOURCE";

	private final TranscodValueDAO transcodValueDAO;
	private final OverrideTranscodValueDAO overrideDAO;
	private final ThirdPartDAO thirdPartDAO;

	@Inject
	public TranscodValueService(TranscodValueDAO transcodValueDAO, OverrideTranscodValueDAO overrideDAO, ThirdPartDAO thirdPartDAO) {
		this.transcodValueDAO = transcodValueDAO;
		this.overrideDAO = overrideDAO;
		this.thirdPartDAO = thirdPartDAO;
	}

	/** The sources to read, from the given one up to the application. */
	private List<SimpleEntry<CONTEXT_SOURCE, String>> loop(CONTEXT_SOURCE context, String idSource) {
		List<SimpleEntry<CONTEXT_SOURCE, String>> loop = new ArrayList<>();
		if (context == CONTEXT_SOURCE.THIRDPART) {
			loop.add(new SimpleEntry<>(context, idSource));
			ThirdPart thirdPart = thirdPartDAO.getByID(idSource);
			if (thirdPart != null && thirdPart.getBuyerID() != null) {
				loop.add(new SimpleEntry<>(CONTEXT_SOURCE.BUYER, thirdPart.getBuyerID()));
			}
		} else if (context == CONTEXT_SOURCE.BUYER) {
			loop.add(new SimpleEntry<>(context, idSource));
		}
		loop.add(new SimpleEntry<>(CONTEXT_SOURCE.APPLICATION, APPLICATION_SOURCE));
		return loop;
	}

	/** Lines of one level: those of the template after those of every template, so that they win. */
	private List<ATranscodValue> level(SimpleEntry<CONTEXT_SOURCE, String> source, String parentID, String idExtractor, boolean overrides) {
		List<ATranscodValue> lines = new ArrayList<>();
		for (String template : parentID == null ? new String[] {null} : new String[] {null, parentID}) {
			if (overrides) {
				lines.addAll(overrideDAO.getOverrides(source.getKey(), source.getValue(), template, idExtractor));
			} else {
				lines.addAll(transcodValueDAO.getTranscodValues(source.getKey(), source.getValue(), template, idExtractor));
			}
		}
		return lines;
	}

	/** Lines of the loop, one per value, the narrowest winning. */
	private List<ATranscodValue> loopSearch(CONTEXT_SOURCE context, String idSource, String parentID, String idExtractor, boolean overrides) {
		Map<String, ATranscodValue> byValue = new LinkedHashMap<>();
		for (SimpleEntry<CONTEXT_SOURCE, String> source : loop(context, idSource)) {
			List<ATranscodValue> lines = level(source, parentID, idExtractor, overrides);
			Map<String, ATranscodValue> levelMap = new LinkedHashMap<>();
			lines.forEach(l -> levelMap.put(key(l.getValue()), l));
			levelMap.forEach(byValue::putIfAbsent);
		}
		return new ArrayList<>(byValue.values());
	}

	private static String key(String value) {
		return value == null ? "" : value.trim().toLowerCase();
	}

	private static <T> List<T> page(List<T> all, int page, int limit) {
		if (limit <= 0) {
			return all;
		}
		return all.stream().skip((long) Math.max(0, page) * limit).limit(limit).collect(Collectors.toList());
	}

	/** Gives every simple index of the template the table of the document's source. */
	public void fillTranscodOnTemplate(Template template, String sourceID, CONTEXT_SOURCE contextSource) {
		List<SimpleEntry<CONTEXT_SOURCE, String>> loop = loop(contextSource, sourceID);
		for (DocIndexExtractorImpl extractor : template.getAllDocIndexExtractorImpls()) {
			Map<String, String> table = new HashMap<>();
			for (int i = loop.size() - 1; i >= 0; i--) {
				for (ATranscodValue line : level(loop.get(i), template.getParentID(), extractor.getId(), false)) {
					table.put(key(line.getValue()), line.getTranscodValue());
				}
				for (ATranscodValue line : level(loop.get(i), template.getParentID(), extractor.getId(), true)) {
					table.put(key(line.getValue()), line.getTranscodValue());
				}
			}
			extractor.setValueTranscoder(table.isEmpty() ? null : table);
		}
	}

	/** The value given by the table of the index that found the hits, or the value itself. */
	public String applyTranscoding(DocIndexes hits, String sourceValue) {
		return transcode(hits.getExtractor() != null ? hits.getExtractor().getValueTranscoder() : null, sourceValue);
	}

	/** The value given by the table of the index (filled for the template of parentTemplateID), or the value itself. */
	public String applyTranscoding(String value, DocIndexExtractorImpl extractor, String parentTemplateID) {
		return transcode(extractor.getValueTranscoder(), value);
	}

	private static String transcode(Map<String, String> table, String value) {
		if (table == null) {
			return value;
		}
		String found = table.get(key(value));
		return found != null ? found : value;
	}

	public List<ATranscodValue> getTranscodValuesLoopSearch(CONTEXT_SOURCE context, String idSource, String parentIDTemplate, String idExtractor, int page, int limit) {
		return page(loopSearch(context, idSource, parentIDTemplate, idExtractor, false), page, limit);
	}

	public List<ATranscodValue> getOverridesLoopSearch(CONTEXT_SOURCE context, String idSource, String parentIDTemplate, String idExtractor, int page, int limit) {
		return page(loopSearch(context, idSource, parentIDTemplate, idExtractor, true), page, limit);
	}

	/** The narrowest override of the value, or null. */
	public OverrideTranscodValue getOverrrideLoopSearch(CONTEXT_SOURCE context, String idSource, String parentIDTemplate, String idExtractor, String value) {
		return loopSearch(context, idSource, parentIDTemplate, idExtractor, true).stream()
				.filter(o -> key(o.getValue()).equals(key(value))).map(OverrideTranscodValue.class::cast).findFirst().orElse(null);
	}

	/** Application table of the index for every template. */
	public void updateAllTranscodValues(TranscodTransport[] values, String idSource, String idExtractor, boolean isBegin, boolean isEnd) {
		update(values, CONTEXT_SOURCE.APPLICATION, idSource, null, idExtractor, isBegin, isEnd);
	}

	/** Application table of the index for one template. */
	public void updateTemplatesTranscodValues(TranscodTransport[] values, String idParentTemplate, String idExtractor, boolean isBegin, boolean isEnd) {
		update(values, CONTEXT_SOURCE.APPLICATION, APPLICATION_SOURCE, idParentTemplate, idExtractor, isBegin, isEnd);
	}

	public void updateBuyerTranscodValues(TranscodTransport[] values, String idSource, String idParentTemplate, String idExtractor, boolean isBegin, boolean isEnd) {
		update(values, CONTEXT_SOURCE.BUYER, idSource, idParentTemplate, idExtractor, isBegin, isEnd);
	}

	public void updateThirdPartTranscodValues(TranscodTransport[] values, String idSource, String idParentTemplate, String idExtractor, boolean isBegin, boolean isEnd) {
		update(values, CONTEXT_SOURCE.THIRDPART, idSource, idParentTemplate, idExtractor, isBegin, isEnd);
	}

	/**
	 * Saves a part of a table sent in several parts: the first part (isBegin) replaces the stored
	 * table. In a buyer or third-party table, a value a wider table already transcodes is saved as an override.
	 */
	private void update(TranscodTransport[] values, CONTEXT_SOURCE context, String idSource, String parentID, String idExtractor, boolean isBegin, boolean isEnd) {
		if (isBegin) {
			transcodValueDAO.deleteTranscodValues(context, idSource, parentID, idExtractor);
			overrideDAO.deleteOverrides(context, idSource, parentID, idExtractor);
		}
		List<String> wider = new ArrayList<>();
		if (context != CONTEXT_SOURCE.APPLICATION) {
			List<SimpleEntry<CONTEXT_SOURCE, String>> loop = loop(context, idSource);
			loop.subList(1, loop.size()).forEach(s -> level(s, parentID, idExtractor, false).forEach(l -> wider.add(key(l.getValue()))));
		}
		for (TranscodTransport t : values == null ? new TranscodTransport[0] : values) {
			if (wider.contains(key(t.getValue()))) {
				overrideDAO.save(new OverrideTranscodValue(context, idSource, parentID, idExtractor, t.getValue(), t.getTranscodValue()));
			} else {
				transcodValueDAO.save(new TranscodValue(context, idSource, parentID, idExtractor, t.getValue(), t.getTranscodValue()));
			}
		}
		if (isEnd) {
			logger.info("Transcoding table saved: " + context + " " + idSource + " " + parentID + " " + idExtractor);
		}
	}
}
