package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.business.document.builder.DocIndexArticleLine;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorSimpleGroup;
import com.drarotro.easycapture.core.business.document.builder.DocIndexScriptExtractor;
import com.drarotro.easycapture.core.business.document.builder.SimpleDocIndexExtractor;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * An index template: the indexes read on the documents of a type. A generic template (one per
 * document type) is its own parent; buyers and third parties have copies (associated templates)
 * that keep the generic one as parent and list their owners.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Template {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@MongoId
	@MongoObjectId
	private String id;
	private String parentID;
	private String name;
	private String documentType;
	private CustomType customType;
	/** Buyers or third parties using this template (several when it is shared). */
	private List<String> ownerIDs = new ArrayList<>();
	private List<DocIndexExtractor> extractors = new ArrayList<>();
	private boolean accountingEnable;
	private boolean autoSend;
	private boolean autoValidAccountEntries;

	/**
	 * Hash of the configuration of the template, to know whether a document must be read again. It
	 * is stored on the documents, so it hashes the custom type by name (an enum's own hash changes
	 * from one run of the program to the next).
	 */
	public int calculHash() {
		try {
			return Arrays.asList(documentType, customType == null ? null : customType.name(), MAPPER.writeValueAsString(extractors)).hashCode();
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Can't hash template " + id, e);
		}
	}

	/** A copy with no id, the same owners and copies of the indexes. */
	public Template copy() {
		Template c = new Template();
		c.parentID = parentID;
		c.name = name;
		c.documentType = documentType;
		c.customType = customType;
		c.ownerIDs = new ArrayList<>(ownerIDs);
		c.extractors = extractors.stream().map(e -> MAPPER.convertValue(e, DocIndexExtractor.class)).collect(Collectors.toList());
		c.accountingEnable = accountingEnable;
		c.autoSend = autoSend;
		c.autoValidAccountEntries = autoValidAccountEntries;
		return c;
	}

	/** Gives the rules of every index the document being read. */
	public void setRulePrivateInformations(DocumentBean bean) {
		allImpls().flatMap(e -> e.rules(true).stream()).forEach(r -> r.setPrivateInformations(bean));
	}

	private Stream<DocIndexExtractor> children(DocIndexExtractor e) {
		if (e instanceof DocIndexExtractorSimpleGroup) {
			return ((DocIndexExtractorSimpleGroup) e).getDocIndexExtractors().stream();
		}
		if (e instanceof DocIndexArticleLine) {
			return ((DocIndexArticleLine) e).getDocIndexExtractors().stream();
		}
		return Stream.empty();
	}

	private Stream<DocIndexExtractor> all() {
		return extractors.stream().flatMap(e -> Stream.concat(Stream.of(e), children(e)));
	}

	private Stream<DocIndexExtractorImpl> allImpls() {
		return all().filter(DocIndexExtractorImpl.class::isInstance).map(DocIndexExtractorImpl.class::cast);
	}

	/** Every simple index found on the page: top-level ones and those of groups and article lines. */
	@JsonIgnore
	public List<DocIndexExtractorImpl> getAllDocIndexExtractorImpls() {
		return allImpls().collect(Collectors.toList());
	}

	@JsonIgnore
	public List<DocIndexExtractor> getActiveExtractors() {
		return extractors.stream().filter(DocIndexExtractor::IsActivated).collect(Collectors.toList());
	}

	/** Top-level indexes of the given class. */
	public <T extends DocIndexExtractor> List<T> getExtractorByClass(Class<T> type) {
		return extractors.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	private static List<String> ruleIds(DocIndexExtractorImpl e) {
		return e.rules(true).stream().flatMap(r -> r.getUsedIndexIDToCalculate().stream()).collect(Collectors.toList());
	}

	/** Active captured top-level simple indexes and groups: the indexes the engine searches. */
	private List<DocIndexExtractor> searched() {
		return extractors.stream().filter(e -> e.IsActivated() && e.IsCaptured())
				.filter(e -> e instanceof DocIndexExtractorImpl || e instanceof DocIndexExtractorSimpleGroup).collect(Collectors.toList());
	}

	private static List<String> idsOf(DocIndexExtractor e) {
		List<String> ids = new ArrayList<>();
		ids.add(e.getId());
		if (e instanceof DocIndexExtractorSimpleGroup) {
			((DocIndexExtractorSimpleGroup) e).getDocIndexExtractors().forEach(c -> ids.add(c.getId()));
		}
		return ids;
	}

	private static List<String> linksOf(DocIndexExtractor e) {
		if (e instanceof DocIndexExtractorImpl) {
			return ruleIds((DocIndexExtractorImpl) e);
		}
		return ((DocIndexExtractorSimpleGroup) e).getDocIndexExtractorImpls().stream().flatMap(c -> ruleIds(c).stream()).collect(Collectors.toList());
	}

	/** Searched simple indexes that carry no rule and that no other rule reads. */
	@JsonIgnore
	public List<DocIndexExtractorImpl> getIndexesWithoutRulesOrGroup() {
		List<DocIndexExtractor> searched = searched();
		Set<String> read = searched.stream().flatMap(e -> linksOf(e).stream()).collect(Collectors.toSet());
		return searched.stream().filter(DocIndexExtractorImpl.class::isInstance).map(DocIndexExtractorImpl.class::cast)
				.filter(e -> ruleIds(e).isEmpty() && !read.contains(e.getId())).collect(Collectors.toList());
	}

	/** The other searched indexes and groups, in sets of indexes linked (directly or not) by their rules. */
	@JsonIgnore
	public List<List<DocIndexExtractor>> getSetOfExtracorsWithRules() {
		List<DocIndexExtractor> rest = new ArrayList<>(searched());
		rest.removeAll(getIndexesWithoutRulesOrGroup());
		List<List<DocIndexExtractor>> sets = new ArrayList<>();
		while (!rest.isEmpty()) {
			List<DocIndexExtractor> set = new ArrayList<>();
			set.add(rest.remove(0));
			boolean grown = true;
			while (grown) {
				grown = false;
				for (DocIndexExtractor candidate : new ArrayList<>(rest)) {
					boolean linked = set.stream().anyMatch(m -> linksOf(m).stream().anyMatch(idsOf(candidate)::contains)
							|| linksOf(candidate).stream().anyMatch(idsOf(m)::contains));
					if (linked) {
						set.add(candidate);
						rest.remove(candidate);
						grown = true;
					}
				}
			}
			sets.add(set);
		}
		return sets;
	}

	/** Every scripted index, in template order (top-level ones and those of groups and article lines). */
	@JsonIgnore
	public List<DocIndexScriptExtractor> getScriptExtractors() {
		return all().filter(DocIndexScriptExtractor.class::isInstance).map(DocIndexScriptExtractor.class::cast).collect(Collectors.toList());
	}

	/** The index itself when it is top-level, its group or article line otherwise; null when unknown. */
	public DocIndexExtractor getExtractorOrParentExtractorByID(String pId) {
		for (DocIndexExtractor e : extractors) {
			if (e.getId() != null && e.getId().equals(pId)) {
				return e;
			}
			if (children(e).anyMatch(c -> c.getId() != null && c.getId().equals(pId))) {
				return e;
			}
		}
		return null;
	}

	/** Simple indexes, standing alone or in groups (article lines left out). */
	@JsonIgnore
	public Iterable<SimpleDocIndexExtractor> getAllSimpleDocIndexExtractorWithoutArticles() {
		Set<SimpleDocIndexExtractor> res = new LinkedHashSet<>();
		extractors.stream().filter(e -> !(e instanceof DocIndexArticleLine)).flatMap(e -> Stream.concat(Stream.of(e), children(e)))
				.filter(SimpleDocIndexExtractor.class::isInstance).forEach(e -> res.add((SimpleDocIndexExtractor) e));
		return res;
	}

	/**
	 * One simple index per value a document may hold: group members once per iteration (the n-th
	 * copy, from the second, gets the id "id_(n-1)"), article-line members once with the id "id_MULTI".
	 */
	@JsonIgnore
	public List<DocIndexExtractor> getExtractorsMultiplyByGroupIteration() {
		List<DocIndexExtractor> res = new ArrayList<>();
		for (DocIndexExtractor e : extractors) {
			if (e instanceof DocIndexExtractorSimpleGroup) {
				DocIndexExtractorSimpleGroup g = (DocIndexExtractorSimpleGroup) e;
				for (int unit = 1; unit <= Math.max(1, g.getMaxIterationNumber()); unit++) {
					for (DocIndexExtractor c : g.getDocIndexExtractors()) {
						res.add(unit == 1 ? c : copy(c, c.getId() + "_" + (unit - 1), c.getDocIndexName() + " " + unit));
					}
				}
			} else if (e instanceof DocIndexArticleLine) {
				((DocIndexArticleLine) e).getDocIndexExtractors().forEach(c -> res.add(copy(c, c.getId() + "_MULTI", c.getDocIndexName())));
			} else {
				res.add(e);
			}
		}
		return res;
	}

	private static DocIndexExtractor copy(DocIndexExtractor e, String newId, String newName) {
		DocIndexExtractor c = MAPPER.convertValue(e, DocIndexExtractor.class);
		c.setId(newId);
		c.setDocIndexName(newName);
		return c;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public CustomType getCustomType() {
		return customType;
	}

	public void setCustomType(CustomType customType) {
		this.customType = customType;
	}

	public List<String> getOwnerIDs() {
		return ownerIDs;
	}

	public void setOwnerIDs(List<String> ownerIDs) {
		this.ownerIDs = ownerIDs == null ? new ArrayList<>() : ownerIDs;
	}

	public List<DocIndexExtractor> getExtractors() {
		return extractors;
	}

	public void setExtractors(List<DocIndexExtractor> extractors) {
		this.extractors = extractors == null ? new ArrayList<>() : extractors;
	}

	public boolean getAccountingEnable() {
		return accountingEnable;
	}

	public void setAccountingEnable(boolean accountingEnable) {
		this.accountingEnable = accountingEnable;
	}

	public boolean getAutoSend() {
		return autoSend;
	}

	public void setAutoSend(boolean autoSend) {
		this.autoSend = autoSend;
	}

	public boolean getAutoValidAccountEntries() {
		return autoValidAccountEntries;
	}

	public void setAutoValidAccountEntries(boolean autoValidAccountEntries) {
		this.autoValidAccountEntries = autoValidAccountEntries;
	}
}
