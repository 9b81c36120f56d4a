package com.drarotro.easycapture.core.model.docData;

import java.util.ArrayList;
import java.util.List;

/** What an extractor found on a page. */
public class DocElements {

	public List<Value> elements = new ArrayList<>();
}
