package com.drarotro.easycapture.core.business.document.builder.sorter;

/** Direction in which the article lines of a table follow each other. */
public enum ArticleDirection {
	Vertical, Horizontal
}
