package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTask;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** A page of a document list, the number of documents of the whole list and, for a DMS user, the tasks to filter on. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentInfoContainer {

	private List<DocumentInformation> documentInformations = new ArrayList<>();
	private long countDocuments;
	private List<DMSTask> filterTasks;

	public List<DocumentInformation> getDocumentInformations() {
		return documentInformations;
	}

	public void setDocumentInformations(List<DocumentInformation> documentInformations) {
		this.documentInformations = documentInformations;
	}

	public long getCountDocuments() {
		return countDocuments;
	}

	public void setCountDocuments(long countDocuments) {
		this.countDocuments = countDocuments;
	}

	public List<DMSTask> getFilterTasks() {
		return filterTasks;
	}

	public void setFilterTasks(List<DMSTask> filterTasks) {
		this.filterTasks = filterTasks;
	}
}
