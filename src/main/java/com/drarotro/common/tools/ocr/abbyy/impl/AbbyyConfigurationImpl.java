package com.drarotro.common.tools.ocr.abbyy.impl;

import com.drarotro.common.tools.ocr.abbyy.AbbyyConfiguration;
import com.drarotro.common.utils.IOBConfiguration;

/**
 * ABBYY settings: the load method chosen by the caller and tools.ocr.abbyy.path (folder of the
 * engine's installation, "") from the configuration.
 */
public class AbbyyConfigurationImpl implements AbbyyConfiguration {

	private final EnumLoadMethod loadMethod;
	private final String enginePath;

	public AbbyyConfigurationImpl(EnumLoadMethod loadMethod, IOBConfiguration conf) {
		this.loadMethod = loadMethod;
		this.enginePath = conf.getString("tools.ocr.abbyy.path", "");
	}

	@Override
	public EnumLoadMethod getLoadMethod() {
		return loadMethod;
	}

	@Override
	public String getEnginePath() {
		return enginePath;
	}
}
