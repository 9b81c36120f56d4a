package com.drarotro.easycapture.core.accounting.template.export;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Export written by a user Mustache template: the text is rendered over the bundle, variables by their ids.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountingExportTemplateScript extends AccountingExportTemplate {

	private static final Pattern TAG = Pattern.compile("\\{\\{\\{?\\s*&?\\s*([^{}\\s]+)\\s*}?}}");

	private String script;

	public AccountingExportTemplateScript() {
		setExtension("txt");
	}

	/** The names of the variable tags ({{X}}, {{{X}}}, {{&X}}); sections, comments, partials and "." are not variables. */
	@Override
	public List<String> getVariablesToBind() {
		List<String> variables = new ArrayList<>();
		Matcher matcher = TAG.matcher(script == null ? "" : script);
		while (matcher.find()) {
			String name = matcher.group(1);
			if ("#^/!>=".indexOf(name.charAt(0)) < 0 && !name.equals(".") && !variables.contains(name)) {
				variables.add(name);
			}
		}
		return variables;
	}

	@Override
	public ExportType getExportType() {
		return ExportType.FILE_SERVER_GENERATED;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
}
