package com.drarotro.common.tools.ocr.abbyy;

/** Settings of the ABBYY OCR engine. */
public interface AbbyyConfiguration {

	/** How the engine is loaded: inside this process or in a separate worker process. */
	enum EnumLoadMethod {
		IN_PROC, OUT_PROC
	}

	EnumLoadMethod getLoadMethod();

	/** Folder of the engine's installation. */
	String getEnginePath();
}
