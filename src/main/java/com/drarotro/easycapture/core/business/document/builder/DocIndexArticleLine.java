package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.business.document.builder.sorter.ArticleDirection;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A table of article lines: each line holds one value of each of its indexes. */
public class DocIndexArticleLine extends DocIndexExtractor {

	private List<DocIndexExtractor> docIndexExtractors = new ArrayList<>();
	private ArticleDirection articleDirection = ArticleDirection.Vertical;

	@JsonIgnore
	public List<DocIndexExtractorImpl> getDocIndexExtractorImplsActivated() {
		return docIndexExtractors.stream().filter(DocIndexExtractorImpl.class::isInstance).map(DocIndexExtractorImpl.class::cast)
				.filter(DocIndexExtractor::IsActivated).collect(Collectors.toList());
	}

	/** The activated, captured indexes the engine looks for on the page; text indexes are read afterwards between the lines. */
	@JsonIgnore
	public List<DocIndexExtractorImpl> getNonTextIndexToSearch() {
		return getDocIndexExtractorImplsActivated().stream().filter(DocIndexExtractor::IsCaptured)
				.filter(e -> e.getDocIndexType() != DocIndexType.TEXT).collect(Collectors.toList());
	}

	@JsonIgnore
	public int getNBActiveCapturedIndex() {
		return (int) getDocIndexExtractorImplsActivated().stream().filter(DocIndexExtractor::IsCaptured).count();
	}

	/** A new empty line of this table on the given page. */
	public ArticleLineInfo toArticleLineInfo(int numPage) {
		return new ArticleLineInfo(getId(), getDocIndexName(), numPage);
	}

	public List<DocIndexExtractor> getDocIndexExtractors() {
		return docIndexExtractors;
	}

	public void setDocIndexExtractors(List<DocIndexExtractor> docIndexExtractors) {
		this.docIndexExtractors = docIndexExtractors;
	}

	public ArticleDirection getArticleDirection() {
		return articleDirection;
	}

	public void setArticleDirection(ArticleDirection articleDirection) {
		this.articleDirection = articleDirection;
	}
}
