package com.drarotro.easycapture.core.accounting.entries;

import com.drarotro.easycapture.core.model.output.dms.workflow.TaskStatus;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Whether the entries of one document may be exported, from the DMS validation state of the document.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportStatusResume {

	private String beanId;
	private TaskStatus exportStatus;
	/** The state blocks the export. */
	private boolean block;

	public ExportStatusResume() {
	}

	public ExportStatusResume(String beanId, TaskStatus exportStatus, boolean block) {
		this.beanId = beanId;
		this.exportStatus = exportStatus;
		this.block = block;
	}

	public String getBeanId() {
		return beanId;
	}

	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}

	public TaskStatus getExportStatus() {
		return exportStatus;
	}

	public void setExportStatus(TaskStatus exportStatus) {
		this.exportStatus = exportStatus;
	}

	public boolean getBlock() {
		return block;
	}

	public void setBlock(boolean block) {
		this.block = block;
	}
}
