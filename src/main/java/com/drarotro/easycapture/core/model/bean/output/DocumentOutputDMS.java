package com.drarotro.easycapture.core.model.bean.output;

import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTask;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The copy of a document in the DMS: its DMS id, the comments still to send (null when none) and
 * the DMS workflow tasks of its users on it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentOutputDMS extends DocumentOutput {

	private String idDMSDocument;
	private List<DMSComment> waitingCommentToBeSent;
	private List<DMSTask> tasks = new ArrayList<>();

	public DocumentOutputDMS() {
	}

	public DocumentOutputDMS(STATE state, String idDMSDocument, List<DMSComment> waitingCommentToBeSent) {
		super(state);
		this.idDMSDocument = idDMSDocument;
		this.waitingCommentToBeSent = waitingCommentToBeSent;
	}

	@Override
	public OutputType getOutputKey() {
		return OutputType.DMS;
	}

	/** The task of this user (same DMS user id), or null. */
	public DMSTask getTask(DMSUser user) {
		if (user == null || user.getIdDMSUser() == null) {
			return null;
		}
		return tasks.stream().filter(t -> user.getIdDMSUser().equals(t.getIdDMSUser())).findFirst().orElse(null);
	}

	/** Adds the task; null is ignored. */
	public void addTask(DMSTask task) {
		if (task != null) {
			tasks.add(task);
		}
	}

	/** Removes the task (equal values); null is ignored. */
	public void removeTask(DMSTask task) {
		tasks.removeIf(t -> Objects.equals(t, task));
	}

	public String getIdDMSDocument() {
		return idDMSDocument;
	}

	public void setIdDMSDocument(String idDMSDocument) {
		this.idDMSDocument = idDMSDocument;
	}

	public List<DMSComment> getWaitingCommentToBeSent() {
		return waitingCommentToBeSent;
	}

	public void setWaitingCommentToBeSent(List<DMSComment> waitingCommentToBeSent) {
		this.waitingCommentToBeSent = waitingCommentToBeSent;
	}

	public List<DMSTask> getTasks() {
		return tasks;
	}

	public void setTasks(List<DMSTask> tasks) {
		this.tasks = tasks == null ? new ArrayList<>() : tasks;
	}
}
