package com.drarotro.easycapture.core.business.document.builder.rules.expression;

import com.drarotro.easycapture.core.business.document.builder.rules.ARuleIndex;

/** A rule over the values of indexes. */
public abstract class ARuleIndexExpression extends ARuleIndex {
}
