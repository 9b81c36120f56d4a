package com.drarotro.easycapture.core.business.document.builder.rules.expression;

/** Whether a rule filters the values found while searching ({@link #None}: it only deduces or checks nothing). */
public enum SearchConstraint {
	None, Strict
}
