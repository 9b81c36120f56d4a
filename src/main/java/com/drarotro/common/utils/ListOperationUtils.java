package com.drarotro.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Generic list operations. */
public final class ListOperationUtils {

	private ListOperationUtils() {
	}

	/** The elements that are instances of the type, cast to it. */
	public static <T> Stream<T> filterAndCastList(Stream<?> source, Class<T> type) {
		return source.filter(type::isInstance).map(type::cast);
	}

	public static <T> List<T> filterAndCastList(List<?> source, Class<T> type) {
		return source == null ? new ArrayList<>() : filterAndCastList(source.stream(), type).collect(Collectors.toList());
	}

	/** @return the first element matching the filter, or null */
	public static <T> T firstOrDefault(Iterable<T> list, Predicate<T> filter) {
		if (list != null) {
			for (T t : list) {
				if (filter.test(t)) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Cartesian products of the units taken minSize to maxSize times: every ordered tuple of
	 * units (a unit may come more than once) of each size, kept when isValid accepts it.
	 */
	public static <T> List<List<List<T>>> getCartesianProductOfList(List<List<T>> units, int minSize, int maxSize, Predicate<List<List<T>>> isValid) {
		List<List<List<T>>> result = new ArrayList<>();
		if (units == null || units.isEmpty()) {
			return result;
		}
		List<List<List<T>>> tuples = new ArrayList<>();
		tuples.add(new ArrayList<>());
		for (int size = 1; size <= maxSize; size++) {
			List<List<List<T>>> longer = new ArrayList<>(tuples.size() * units.size());
			for (List<List<T>> tuple : tuples) {
				for (List<T> unit : units) {
					List<List<T>> next = new ArrayList<>(tuple);
					next.add(unit);
					longer.add(next);
				}
			}
			tuples = longer;
			if (size >= minSize) {
				tuples.stream().filter(isValid).forEach(result::add);
			}
		}
		return result;
	}
}
