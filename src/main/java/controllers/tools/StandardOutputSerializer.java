package controllers.tools;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes the standard outputs with a plain mapper, the kind that reads them back
 * (WSCapture.setStandardOutput), whatever mapper Play's Json holds.
 */
public final class StandardOutputSerializer {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private StandardOutputSerializer() {
	}

	public static ObjectMapper getSerializer() {
		return MAPPER;
	}
}
