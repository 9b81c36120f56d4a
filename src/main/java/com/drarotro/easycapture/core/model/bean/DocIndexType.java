package com.drarotro.easycapture.core.model.bean;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Type of an index value, which sets the form its text is kept in: a date as dd/MM/yyyy, an amount
 * with no thousands separator and "." before its decimals. TEXT is the free text the engine reads
 * between the indexes of an article line; it is not a type an index is given by hand.
 */
public enum DocIndexType {
	VARCHAR(true), DECIMAL(true), DATE(true), TEXT(false);

	private static final Pattern DAY_FIRST = Pattern.compile("(\\d{1,2})\\s*[/.\\- ]\\s*(\\d{1,2})\\s*[/.\\- ]\\s*(\\d{4}|\\d{2})");
	private static final Pattern YEAR_FIRST = Pattern.compile("(\\d{4})[/.\\-](\\d{1,2})[/.\\-](\\d{1,2})");
	private static final Pattern AMOUNT = Pattern.compile("-?\\d+(\\.\\d+)?");

	private final boolean real;

	DocIndexType(boolean real) {
		this.real = real;
	}

	/** The types an index can be given. */
	public static List<DocIndexType> getRealTypes() {
		return Arrays.stream(values()).filter(t -> t.real).collect(Collectors.toList());
	}

	/**
	 * The text in the form of this type: a DATE (day first, or ISO year first; two-digit years are
	 * 20yy) becomes dd/MM/yyyy, e.g. "5-3-21" gives "05/03/2021"; a DECIMAL loses its spaces,
	 * currency and thousands separators and takes "." before its decimals, e.g. "1 234,50 EUR" gives
	 * "1234.50" and "-1.234.567" gives "-1234567". The last "." or "," is the decimal mark unless the
	 * only separator used comes several times. A text that does not read as its type, and every
	 * other type, is returned unchanged; null stays null.
	 */
	public String format(String text) {
		if (text == null) {
			return null;
		}
		if (this == DATE) {
			return formatDate(text.trim(), text);
		}
		if (this == DECIMAL) {
			return formatAmount(text);
		}
		return text;
	}

	private static String formatDate(String trimmed, String text) {
		int day, month, year;
		Matcher m = DAY_FIRST.matcher(trimmed);
		if (m.matches()) {
			day = Integer.parseInt(m.group(1));
			month = Integer.parseInt(m.group(2));
			year = Integer.parseInt(m.group(3));
			if (m.group(3).length() == 2) {
				year += 2000;
			}
		} else if ((m = YEAR_FIRST.matcher(trimmed)).matches()) {
			year = Integer.parseInt(m.group(1));
			month = Integer.parseInt(m.group(2));
			day = Integer.parseInt(m.group(3));
		} else {
			return text;
		}
		try {
			LocalDate.of(year, month, day);
		} catch (DateTimeException e) {
			return text;
		}
		return String.format("%02d/%02d/%04d", day, month, year);
	}

	private static String formatAmount(String text) {
		String t = text.replaceAll("[^0-9.,\\-]", "");
		boolean negative = t.startsWith("-") || t.endsWith("-");
		t = t.replace("-", "");
		int last = Math.max(t.lastIndexOf('.'), t.lastIndexOf(','));
		if (last >= 0) {
			char mark = t.charAt(last);
			boolean both = t.indexOf('.') >= 0 && t.indexOf(',') >= 0;
			boolean decimal = both || t.indexOf(mark) == last;
			String whole = t.substring(0, last).replaceAll("[.,]", "");
			String decimals = t.substring(last + 1);
			t = decimal && !decimals.isEmpty() ? (whole.isEmpty() ? "0" : whole) + "." + decimals : whole + decimals;
		}
		t = (negative ? "-" : "") + t;
		return AMOUNT.matcher(t).matches() ? t : text;
	}
}
