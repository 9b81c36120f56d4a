/*
 * Holds the child extractors of a repeated index group and how many times the group may repeat.
 * The two derived views narrow the children to DocIndexExtractorImpl instances, then to the
 * activated ones, and each builds a fresh list on every call.
 */
package com.drarotro.easycapture.core.business.document.builder;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A group of indexes repeated up to {@link #getMaxIterationNumber()} times on a document (e.g. several VAT rates). */
public class DocIndexExtractorSimpleGroup extends DocIndexExtractor {

	private List<DocIndexExtractor> docIndexExtractors = new ArrayList<>();
	/**
	 * Defaults to one repetition; the setter accepts any value without checking it.
	 */
	private int maxIterationNumber = 1;

	public List<DocIndexExtractor> getDocIndexExtractors() {
		return docIndexExtractors;
	}

	public void setDocIndexExtractors(List<DocIndexExtractor> docIndexExtractors) {
		this.docIndexExtractors = docIndexExtractors;
	}

	/**
	 * Kept out of JSON because it is derived from the child list; children of other types are
	 * dropped from this view.
	 */
	@JsonIgnore
	public List<DocIndexExtractorImpl> getDocIndexExtractorImpls() {
		return docIndexExtractors.stream().filter(DocIndexExtractorImpl.class::isInstance).map(DocIndexExtractorImpl.class::cast).collect(Collectors.toList());
	}

	@JsonIgnore
	public List<DocIndexExtractorImpl> getDocIndexExtractorImplsActivated() {
		return getDocIndexExtractorImpls().stream().filter(DocIndexExtractor::IsActivated).collect(Collectors.toList());
	}

	public int getMaxIterationNumber() {
		return maxIterationNumber;
	}

	public void setMaxIterationNumber(int maxIterationNumber) {
		this.maxIterationNumber = maxIterationNumber;
	}
}
