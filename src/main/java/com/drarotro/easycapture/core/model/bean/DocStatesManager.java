package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.model.users.OBUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** History of the states a document reached, oldest first; a state reached again is added again. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocStatesManager {

	private List<DocStateStatus> docStateStatus = new ArrayList<>();

	public void addDocState(OBUser user, DocumentState state, long duration) {
		addDocState(user.getId(), user.getLogin(), state, duration);
	}

	public void addDocState(String userId, String userLogin, DocumentState state, long duration) {
		docStateStatus.add(new DocStateStatus(userId, userLogin, state, duration));
	}

	/** The last time the state was reached, or null. */
	public DocStateStatus getByDocState(DocumentState state) {
		for (int i = docStateStatus.size() - 1; i >= 0; i--) {
			if (docStateStatus.get(i).getState() == state) {
				return docStateStatus.get(i);
			}
		}
		return null;
	}

	public List<DocStateStatus> getDocStateStatus() {
		return docStateStatus;
	}

	public void setDocStateStatus(List<DocStateStatus> docStateStatus) {
		this.docStateStatus = docStateStatus == null ? new ArrayList<>() : docStateStatus;
	}
}
