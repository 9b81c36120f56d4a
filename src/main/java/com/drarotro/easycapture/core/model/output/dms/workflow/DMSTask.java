package com.drarotro.easycapture.core.model.output.dms.workflow;

import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A DMS workflow task on a document, assigned to a DMS user. Two tasks are equal when all their values are equal,
 * so a stored task can be compared with the one the DMS returns.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSTask {

	private String idTask;
	private String idDMSDocument;
	private String idDMSUser;
	private TaskStatus status;
	private List<String> availableActions;

	public DMSTask() {
	}

	public String getIdTask() {
		return idTask;
	}

	public void setIdTask(String idTask) {
		this.idTask = idTask;
	}

	public String getIdDMSDocument() {
		return idDMSDocument;
	}

	public void setIdDMSDocument(String idDMSDocument) {
		this.idDMSDocument = idDMSDocument;
	}

	public String getIdDMSUser() {
		return idDMSUser;
	}

	public void setIdDMSUser(String idDMSUser) {
		this.idDMSUser = idDMSUser;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	public List<String> getAvailableActions() {
		return availableActions;
	}

	public void setAvailableActions(List<String> availableActions) {
		this.availableActions = availableActions;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DMSTask t = (DMSTask) o;
		return Objects.equals(idTask, t.idTask) && Objects.equals(idDMSDocument, t.idDMSDocument) && Objects.equals(idDMSUser, t.idDMSUser)
				&& status == t.status && Objects.equals(availableActions, t.availableActions);
	}

	@Override
	public int hashCode() {
		return Objects.hash(idTask, idDMSDocument, idDMSUser, status, availableActions);
	}
}
