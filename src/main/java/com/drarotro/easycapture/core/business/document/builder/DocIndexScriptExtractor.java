package com.drarotro.easycapture.core.business.document.builder;

/**
 * An index whose value is computed by a script from the other indexes of the document (see
 * ScriptService for what the script sees).
 */
public class DocIndexScriptExtractor extends SimpleDocIndexExtractor {

	private String script;
	private boolean allowLock;

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	/** Whether a value the user locked is kept instead of being computed again. */
	public boolean getAllowLock() {
		return allowLock;
	}

	public void setAllowLock(boolean allowLock) {
		this.allowLock = allowLock;
	}
}
