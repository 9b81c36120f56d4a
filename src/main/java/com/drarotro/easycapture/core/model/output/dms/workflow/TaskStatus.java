package com.drarotro.easycapture.core.model.output.dms.workflow;

/** The state of a DMS workflow task. */
public enum TaskStatus {
	NotProcessed, Waiting, Validated, Refused
}
