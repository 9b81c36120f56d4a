package com.drarotro.easycapture.core.model.bean.output;

import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** Where a document stands with one of its outputs. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(DocumentOutputDMS.class), @JsonSubTypes.Type(DocumentOutputFolder.class),
		@JsonSubTypes.Type(DocumentOutputScript.class)})
public abstract class DocumentOutput {

	public enum STATE { WAITING, IN_PROGRESS, SENT, FAILED }

	private STATE state;

	protected DocumentOutput() {
	}

	protected DocumentOutput(STATE state) {
		this.state = state;
	}

	@JsonIgnore
	public abstract OutputType getOutputKey();

	/**
	 * The log text of the output's state: message "log.message.document.send.&lt;type&gt;.&lt;state&gt;"
	 * (type and state in lower case, e.g. "log.message.document.send.dms.failed"), preceded by
	 * message "log.message.document.send.auto" when the document was sent automatically.
	 */
	public String getLogMessage(MessagesI18n messages, boolean sentAutomatically) {
		String text = messages.getMessage("log.message.document.send." + getOutputKey().name().toLowerCase() + "."
				+ String.valueOf(state).toLowerCase());
		return sentAutomatically ? messages.getMessage("log.message.document.send.auto") + " " + text : text;
	}

	public STATE getState() {
		return state;
	}

	public void setState(STATE state) {
		this.state = state;
	}
}
