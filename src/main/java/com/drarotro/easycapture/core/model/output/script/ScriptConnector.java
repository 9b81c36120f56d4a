package com.drarotro.easycapture.core.model.output.script;

import com.drarotro.easycapture.core.model.connectors.AConnector;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The script output connector: the script run for a document sent to the SCRIPT output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScriptConnector extends AConnector {

	private String script;

	public ScriptConnector() {
	}

	public ScriptConnector(String id, boolean activated, String script) {
		super(id, activated);
		this.script = script;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
}
