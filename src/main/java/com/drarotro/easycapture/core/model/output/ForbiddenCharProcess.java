package com.drarotro.easycapture.core.model.output;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The forbidden-character rule applied to the values an output writes: every character listed for the target
 * (a Windows folder, or the DMS) is replaced by the replacement text. A null value gives an empty text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForbiddenCharProcess {

	/** Characters a Windows file or folder name cannot hold. */
	public static final String WINDOWS_FORBIDDEN_CHARS = "\\/:*?\"<>|";

	private String forbiddenCharWindows = WINDOWS_FORBIDDEN_CHARS;
	private String forbiddenCharDMS = WINDOWS_FORBIDDEN_CHARS;
	private String replacement = "_";

	public ForbiddenCharProcess() {
	}

	public String replaceForbiddenCharWindows(String value) {
		return replace(value, forbiddenCharWindows);
	}

	public String replaceForbiddenCharDMS(String value) {
		return replace(value, forbiddenCharDMS);
	}

	private String replace(String value, String forbidden) {
		if (value == null) {
			return "";
		}
		if (forbidden == null || forbidden.isEmpty()) {
			return value;
		}
		String with = replacement == null ? "" : replacement;
		StringBuilder result = new StringBuilder(value.length());
		value.codePoints().forEach(c -> {
			if (forbidden.indexOf(c) >= 0) {
				result.append(with);
			} else {
				result.appendCodePoint(c);
			}
		});
		return result.toString();
	}

	public String getForbiddenCharWindows() {
		return forbiddenCharWindows;
	}

	public void setForbiddenCharWindows(String forbiddenCharWindows) {
		this.forbiddenCharWindows = forbiddenCharWindows;
	}

	public String getForbiddenCharDMS() {
		return forbiddenCharDMS;
	}

	public void setForbiddenCharDMS(String forbiddenCharDMS) {
		this.forbiddenCharDMS = forbiddenCharDMS;
	}

	public String getReplacement() {
		return replacement;
	}

	public void setReplacement(String replacement) {
		this.replacement = replacement;
	}
}
