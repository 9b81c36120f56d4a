package com.drarotro.easycapture.core.model.general;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.easycapture.core.model.output.ForbiddenCharProcess;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * The application-wide settings (one stored document): login settings, the forbidden-character rule of the outputs,
 * the standard outputs and the stage at which each runs, the default document type and the parts of the application
 * allowed to launch a bulk reinterpretation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppInformation {

	/** The stage of a document after which a standard output runs. */
	public enum OUTPUT { AFTER_VIDEOCODAGE, AFTER_ACCOUNTS_ENTRY, AFTER_EXPORT }

	@MongoId
	@MongoObjectId
	private String id;
	private boolean checkAuthentification;
	private boolean enableKeepConnexion;
	private ForbiddenCharProcess forbiddenCharProcess = new ForbiddenCharProcess();
	private List<StandardOutput> standardOutput = new ArrayList<>();
	private String defaultDocumentType;
	private List<APPLICATION_PART> reinterpretationContexts = new ArrayList<>(Arrays.asList(APPLICATION_PART.values()));

	public AppInformation() {
	}

	/**
	 * Brings the standard outputs in line with the outputs listed in "tools.output": outputs of a type no longer listed
	 * are dropped, the others keep their stage, and a listed type without any output gets one that runs after
	 * video-coding. Names are compared exactly with the OutputType names; unknown names are ignored.
	 */
	public void reInitStandardOutput(IOBConfiguration conf) {
		String[] names = conf != null ? conf.getStringArray("tools.output") : null;
		List<OutputType> types = new ArrayList<>();
		if (names != null) {
			Arrays.stream(OutputType.values()).filter(t -> Arrays.asList(names).contains(t.name())).forEach(types::add);
		}
		List<StandardOutput> outputs = getStandardOutput().stream()
				.filter(o -> o != null && types.contains(o.getOutputType()))
				.collect(Collectors.toCollection(ArrayList::new));
		for (OutputType type : types) {
			if (outputs.stream().noneMatch(o -> o.getOutputType() == type)) {
				outputs.add(new StandardOutput(type, OUTPUT.AFTER_VIDEOCODAGE));
			}
		}
		standardOutput = outputs;
	}

	/** A new list of the standard outputs that run at this stage (empty when none). */
	public List<StandardOutput> getStandardOutputFromUsage(OUTPUT usage) {
		return getStandardOutput().stream()
				.filter(o -> o != null && o.getUsage() == usage)
				.collect(Collectors.toCollection(ArrayList::new));
	}

	public boolean canReinterpretFromContext(APPLICATION_PART part) {
		return reinterpretationContexts != null && reinterpretationContexts.contains(part);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean getCheckAuthentification() {
		return checkAuthentification;
	}

	public void setCheckAuthentification(boolean checkAuthentification) {
		this.checkAuthentification = checkAuthentification;
	}

	public boolean getEnableKeepConnexion() {
		return enableKeepConnexion;
	}

	public void setEnableKeepConnexion(boolean enableKeepConnexion) {
		this.enableKeepConnexion = enableKeepConnexion;
	}

	/** Never null: a missing rule gives the default one. */
	public ForbiddenCharProcess getForbiddenCharProcess() {
		if (forbiddenCharProcess == null) {
			forbiddenCharProcess = new ForbiddenCharProcess();
		}
		return forbiddenCharProcess;
	}

	public void setForbiddenCharProcess(ForbiddenCharProcess forbiddenCharProcess) {
		this.forbiddenCharProcess = forbiddenCharProcess;
	}

	/** Never null. */
	public List<StandardOutput> getStandardOutput() {
		if (standardOutput == null) {
			standardOutput = new ArrayList<>();
		}
		return standardOutput;
	}

	public void setStandardOutput(List<StandardOutput> standardOutput) {
		this.standardOutput = standardOutput;
	}

	public String getDefaultDocumentType() {
		return defaultDocumentType;
	}

	public void setDefaultDocumentType(String defaultDocumentType) {
		this.defaultDocumentType = defaultDocumentType;
	}

	public List<APPLICATION_PART> getReinterpretationContexts() {
		return reinterpretationContexts;
	}

	public void setReinterpretationContexts(List<APPLICATION_PART> reinterpretationContexts) {
		this.reinterpretationContexts = reinterpretationContexts;
	}
}
