package com.drarotro.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import com.drarotro.common.SharedVariables;

/** Conversions of values read from documents and requests. */
public final class DataUtil {

	private static final Pattern SEPARATORS = Pattern.compile("[\\s\\u00A0.\\-/_]");
	private static final Pattern AMOUNT = Pattern.compile("-?\\d+(\\.\\d+)?");

	private DataUtil() {
	}

	/**
	 * The value without the separators written inside identifiers (spaces, dots, dashes, slashes,
	 * underscores), so "01.23.45-67 89" and "0123456789" compare equal; null stays null.
	 */
	public static String cleanWithDotString(String value) {
		return value == null ? null : SEPARATORS.matcher(value).replaceAll("");
	}

	/**
	 * An amount in its stored form ("1234.50") written with the given decimal separator ("1234,50");
	 * any other text is returned unchanged.
	 */
	public static String parseStringAmount(String value, char decimalSeparator) {
		if (value == null || !AMOUNT.matcher(value.trim()).matches()) {
			return value;
		}
		return value.trim().replace('.', decimalSeparator);
	}

	/**
	 * A date sent in a request as "yyyy-MM-dd" (anything after the date, such as an ISO time, is
	 * ignored); null for an empty text.
	 */
	public static GregorianCalendar parseJsonDateParameter(String value) throws ParseException {
		if (value == null || value.isBlank()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(format.parse(value.trim()));
		return calendar;
	}

	/** @return the identifier of this server (the one the licence is bound to), or null before it is known */
	public static String getMachineID() {
		return SharedVariables.getInstance().getUidcomputer();
	}
}
