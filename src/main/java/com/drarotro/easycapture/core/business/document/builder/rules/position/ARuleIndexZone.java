package com.drarotro.easycapture.core.business.document.builder.rules.position;

import com.drarotro.easycapture.core.business.document.builder.rules.ARuleIndex;

/** A rule over the positions of indexes on the page. */
public abstract class ARuleIndexZone extends ARuleIndex {
}
