package com.drarotro.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/** Date text conversions. */
public final class DateUtil {

	/** Form in which captured dates are kept. */
	public static final String CAPTURE_FORMAT = "dd/MM/yyyy";

	private DateUtil() {
	}

	/** A captured date (dd/MM/yyyy) written in the given format; a text that is not one is returned unchanged. */
	public static String format(String value, String outFormat) {
		if (value == null || outFormat == null) {
			return value;
		}
		SimpleDateFormat in = new SimpleDateFormat(CAPTURE_FORMAT);
		in.setLenient(false);
		try {
			return new SimpleDateFormat(outFormat).format(in.parse(value.trim()));
		} catch (ParseException | IllegalArgumentException e) {
			return value;
		}
	}
}
