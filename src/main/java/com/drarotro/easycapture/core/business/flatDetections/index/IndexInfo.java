package com.drarotro.easycapture.core.business.flatDetections.index;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Objects;

/**
 * One captured index of a document: a value (DocumentIndexInfo) or an article line (ArticleLineInfo).
 * An index repeated in a group is held once per unit (from 1). The type information declared here
 * is inherited by every implementation, so lists of IndexInfo or AIndexInfo come back with their
 * classes from both Mongo and JSON.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(DocumentIndexInfo.class), @JsonSubTypes.Type(ArticleLineInfo.class), @JsonSubTypes.Type(FakeIndexInfo.class)})
public interface IndexInfo {

	String getId();

	int getIdUnit();

	int getNumPage();

	/** True when the user locked the value: a new interpretation keeps it. */
	boolean getLockValue();

	/** Replaces in the list the index of the same id and unit, or adds it. */
	static <T extends IndexInfo> void replaceOrAdd(List<T> infos, T info) {
		for (int i = 0; i < infos.size(); i++) {
			if (Objects.equals(infos.get(i).getId(), info.getId()) && infos.get(i).getIdUnit() == info.getIdUnit()) {
				infos.set(i, info);
				return;
			}
		}
		infos.add(info);
	}
}
