/*
 * Checks that an index's number matches an arithmetic expression over other indexes. Values come
 * through findInfo, so a locked stored value fills a gap, and parseNumber turns their text into
 * doubles. A recursive-descent Parser evaluates the expression: sum calls product, which calls
 * factor, so * and / bind tighter than + and -. A missing value, division by zero or leftover text
 * yields null, which isRuleValid treats as passing.
 */
package com.drarotro.easycapture.core.business.document.builder.rules.expression;

import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The value of the index equals an arithmetic expression of other indexes, e.g. "{HT} + {TVA}"
 * (operators + - * /, parentheses, numbers, other indexes written {id}), within a tolerance.
 */
public class RuleIndexExpression extends ARuleIndexExpression {

	private static final Pattern REF = Pattern.compile("\\{([^}]+)}");

	private String expression;
	private double tolerance = 0.01;

	public RuleIndexExpression() {
	}

	public RuleIndexExpression(String indexID, String expression, SearchConstraint constraint) {
		setIndexID(indexID);
		setSearchConstraint(constraint);
		this.expression = expression;
	}

	@Override
	public List<String> getUsedIndexIDToCalculate() {
		return referencedIds(expression);
	}

	@Override
	public boolean isRuleValid(List<DocumentIndexInfo> combination) {
		DocumentIndexInfo own = getIndexID() != null ? findInfo(combination, getIndexID()) : null;
		Double expected = own != null ? parseNumber(own.getValue().getText()) : null;
		Double computed = calculate(combination);
		// A rule that cannot be computed never fails. For example, with HT 100, TVA 20 and an own
		// value of 120.005, the gap of 0.005 is within the default 0.01 tolerance.
		return expected == null || computed == null || Math.abs(expected - computed) <= tolerance;
	}

	/** The value of the expression on the combination, or null when a value it needs is missing. */
	public Double calculate(List<DocumentIndexInfo> combination) {
		return evaluate(expression, id -> {
			DocumentIndexInfo info = findInfo(combination, id);
			return info != null ? parseNumber(info.getValue().getText()) : null;
		});
	}

	public static List<String> referencedIds(String text) {
		List<String> ids = new ArrayList<>();
		if (text != null) {
			Matcher m = REF.matcher(text);
			while (m.find()) {
				ids.add(m.group(1));
			}
		}
		return ids;
	}

	/** Reads an amount written with spaces, currency signs, and a comma or a dot as decimal separator. */
	public static Double parseNumber(String text) {
		if (text == null) {
			return null;
		}
		// Keeps only digits, both separators and minus, so "€ 1 234,50" becomes "1234,50"; a minus
		// left mid-number makes Double.valueOf fail and gives null.
		String s = text.replaceAll("[^0-9,.\\-]", "");
		int comma = s.lastIndexOf(','), dot = s.lastIndexOf('.');
		// Whichever separator comes last is taken as the decimal one. "1.234,56" has its comma
		// after its dot and becomes 1234.56, while "1,234.56" drops the comma instead.
		if (comma > dot) {
			s = s.replace(".", "").replace(',', '.');
		} else {
			s = s.replace(",", "");
		}
		try {
			return s.isEmpty() ? null : Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static String format(double value) {
		// Rounds half up to two decimals, so 2.345 becomes "2.35".
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** Evaluates the expression; null when it is malformed or a referenced value is null. */
	public static Double evaluate(String expression, Function<String, Double> values) {
		if (expression == null || expression.isBlank()) {
			return null;
		}
		Parser p = new Parser(expression, values);
		Double result = p.sum();
		// Parsing stops at the first token it cannot use, so "2 3" stops at position 2 of 3 and
		// gives null.
		return p.pos == expression.length() ? result : null;
	}

	private static final class Parser {
		private final String s;
		private final Function<String, Double> values;
		private int pos;

		Parser(String s, Function<String, Double> values) {
			this.s = s;
			this.values = values;
		}

		private boolean eat(char c) {
			// Only plain spaces are skipped, so a tab or newline in the expression stops parsing
			// and makes evaluate return null.
			while (pos < s.length() && s.charAt(pos) == ' ') {
				pos++;
			}
			if (pos < s.length() && s.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		Double sum() {
			Double v = product();
			while (v != null) {
				if (eat('+')) {
					Double r = product();
					v = r == null ? null : v + r;
				} else if (eat('-')) {
					Double r = product();
					v = r == null ? null : v - r;
				} else {
					break;
				}
			}
			return v;
		}

		Double product() {
			Double v = factor();
			while (v != null) {
				if (eat('*')) {
					Double r = factor();
					v = r == null ? null : v * r;
				} else if (eat('/')) {
					Double r = factor();
					// A zero divisor yields null, so the rule passes instead of comparing against
					// an infinite value.
					v = r == null || r == 0 ? null : v / r;
				} else {
					break;
				}
			}
			return v;
		}

		Double factor() {
			if (eat('-')) {
				Double v = factor();
				return v == null ? null : -v;
			}
			if (eat('(')) {
				Double v = sum();
				return eat(')') ? v : null;
			}
			if (eat('{')) {
				// The id runs up to the next closing brace, the same split REF uses, so the listed
				// ids and the evaluated ids agree; spaces inside the braces stay in the id.
				int end = s.indexOf('}', pos);
				if (end < 0) {
					return null;
				}
				String id = s.substring(pos, end);
				pos = end + 1;
				return values.apply(id);
			}
			int start = pos;
			// Only digits and dots are read, so "1.2.3" fails in Double.valueOf and gives null;
			// signs come from the unary minus above.
			while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
				pos++;
			}
			try {
				return start == pos ? null : Double.valueOf(s.substring(start, pos));
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public double getTolerance() {
		return tolerance;
	}

	public void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}
}
