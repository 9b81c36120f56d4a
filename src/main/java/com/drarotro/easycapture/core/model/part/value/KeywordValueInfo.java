/*
 * Keyword-list variant of AValueInfo, chosen in JSON by its "@type" name. ThirdPart.getKeywords
 * flattens the lists of the non-empty instances into one keyword list.
 */
package com.drarotro.easycapture.core.model.part.value;

import java.util.ArrayList;
import java.util.List;

import com.drarotro.easycapture.core.model.part.keyword.ThirdPartKeyword;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A value made of keywords (with their zones) that identify the third part on its documents. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeywordValueInfo extends AValueInfo {

	private List<ThirdPartKeyword> value = new ArrayList<>();

	public KeywordValueInfo() {
	}

	public KeywordValueInfo(String id, List<ThirdPartKeyword> value) {
		super(id);
		this.value = value;
	}

	@JsonIgnore
	@Override
	public boolean isEmpty() {
		// A null list, for example after setValue(null), counts as empty just like an empty one,
		// so ThirdPart skips it when gathering keywords.
		return value == null || value.isEmpty();
	}

	public List<ThirdPartKeyword> getValue() {
		return value;
	}

	public void setValue(List<ThirdPartKeyword> value) {
		this.value = value;
	}
}
