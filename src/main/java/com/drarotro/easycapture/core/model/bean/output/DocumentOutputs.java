package com.drarotro.easycapture.core.model.bean.output;

import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTask;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The outputs of a document, one per output type, and the states the document takes once the
 * outputs in progress are over: the success state, or the fail state when one of them failed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentOutputs {

	private Map<OutputType, DocumentOutput> outputs = new EnumMap<>(OutputType.class);
	private DocumentState stateSuccess;
	private DocumentState stateFail;

	/** The outputs by type (the document's own map). */
	@JsonProperty("outputs")
	public Map<OutputType, DocumentOutput> getOutputsToMap() {
		return outputs;
	}

	public void setOutputs(Map<OutputType, DocumentOutput> outputs) {
		this.outputs = outputs == null || outputs.isEmpty() ? new EnumMap<>(OutputType.class) : new EnumMap<>(outputs);
	}

	/** The output of this type, or null. */
	public DocumentOutput getOutput(OutputType type) {
		return outputs.get(type);
	}

	/** A new list of the outputs in this state. */
	public List<DocumentOutput> getOutput(DocumentOutput.STATE state) {
		return outputs.values().stream().filter(o -> o.getState() == state).collect(Collectors.toList());
	}

	/** Adds the output, or replaces the one of its type. */
	public void setOutput(DocumentOutput output) {
		outputs.put(output.getOutputKey(), output);
	}

	/**
	 * Puts the output of the standard output's type in progress: the existing one (a DMS output
	 * keeps its DMS id, comments and tasks) or a new one.
	 */
	public void initOutput(StandardOutput standardOutput) {
		OutputType type = standardOutput.getOutputType();
		DocumentOutput output = outputs.get(type);
		if (output == null) {
			if (type == OutputType.DMS) {
				output = new DocumentOutputDMS();
			} else if (type == OutputType.FOLDER) {
				output = new DocumentOutputFolder();
			} else {
				output = new DocumentOutputScript();
			}
			outputs.put(type, output);
		}
		output.setState(DocumentOutput.STATE.IN_PROGRESS);
	}

	/** Drops the outputs whose type is no longer among the configured standard outputs (none when unknown). */
	public void removeOldOutputs(List<StandardOutput> configured) {
		if (configured != null) {
			outputs.keySet().retainAll(configured.stream().map(StandardOutput::getOutputType).collect(Collectors.toList()));
		}
	}

	@JsonIgnore
	public DocumentOutputDMS getDMSOutput() {
		return (DocumentOutputDMS) outputs.get(OutputType.DMS);
	}

	/** The id of the document in the DMS, or null. */
	@JsonIgnore
	public String getIDDMS() {
		DocumentOutputDMS dms = getDMSOutput();
		return dms == null ? null : dms.getIdDMSDocument();
	}

	/** The comments waiting in the DMS output; null when there is none. */
	@JsonIgnore
	public List<DMSComment> getWaitingCommentToBeSent() {
		DocumentOutputDMS dms = getDMSOutput();
		return dms == null ? null : dms.getWaitingCommentToBeSent();
	}

	/** Gives the comments to the DMS output; nothing is kept when there is no DMS output. */
	@JsonIgnore
	public void setWaitingCommentToBeSent(List<DMSComment> comments) {
		DocumentOutputDMS dms = getDMSOutput();
		if (dms != null) {
			dms.setWaitingCommentToBeSent(comments);
		}
	}

	/** The DMS task of this user waiting on the document, or null. */
	public DMSTask getExternalTask(DMSUser user) {
		DocumentOutputDMS dms = getDMSOutput();
		return dms == null ? null : dms.getTask(user);
	}

	/** Forgets the DMS tasks once the user's task was handled in the DMS. */
	public void resetExternalTask() {
		DocumentOutputDMS dms = getDMSOutput();
		if (dms != null) {
			dms.getTasks().clear();
		}
	}

	/** True when the document has outputs and every one was sent. */
	@JsonIgnore
	public boolean isSentSuccess() {
		return !outputs.isEmpty() && outputs.values().stream().allMatch(o -> o.getState() == DocumentOutput.STATE.SENT);
	}

	@JsonIgnore
	public boolean isOutputInProgress() {
		return !getOutput(DocumentOutput.STATE.IN_PROGRESS).isEmpty();
	}

	public boolean hasOutputFailed() {
		return !getOutput(DocumentOutput.STATE.FAILED).isEmpty();
	}

	public DocumentState getStateSuccess() {
		return stateSuccess;
	}

	public void setStateSuccess(DocumentState stateSuccess) {
		this.stateSuccess = stateSuccess;
	}

	public DocumentState getStateFail() {
		return stateFail;
	}

	public void setStateFail(DocumentState stateFail) {
		this.stateFail = stateFail;
	}
}
