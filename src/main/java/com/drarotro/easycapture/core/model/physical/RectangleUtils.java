package com.drarotro.easycapture.core.model.physical;

import java.util.List;

/** Alignment tests between rectangles of one page. */
public final class RectangleUtils {

	private RectangleUtils() {
	}

	/**
	 * True when the rectangles stand in one column: their horizontal spans share at least one
	 * abscissa. False for an empty list.
	 */
	public static boolean isInCol(List<Rectangle> rectangles) {
		if (rectangles == null || rectangles.isEmpty()) {
			return false;
		}
		double start = Double.NEGATIVE_INFINITY;
		double end = Double.POSITIVE_INFINITY;
		for (Rectangle r : rectangles) {
			start = Math.max(start, Math.min(r.getX1(), r.getX2()));
			end = Math.min(end, Math.max(r.getX1(), r.getX2()));
		}
		return start <= end;
	}

	/**
	 * True when the rectangles stand on one line: their vertical spans share at least one
	 * ordinate. False for an empty list.
	 */
	public static boolean isInLine(List<Rectangle> rectangles) {
		if (rectangles == null || rectangles.isEmpty()) {
			return false;
		}
		double start = Double.NEGATIVE_INFINITY;
		double end = Double.POSITIVE_INFINITY;
		for (Rectangle r : rectangles) {
			start = Math.max(start, Math.min(r.getY1(), r.getY2()));
			end = Math.min(end, Math.max(r.getY1(), r.getY2()));
		}
		return start <= end;
	}

	/**
	 * True when the value is almost aligned with its marker: on the same line (the centre of one
	 * lies within the vertical span of the other) or in the same column (same test horizontally).
	 * False when either is missing or has no position.
	 */
	public static boolean isAlmostAligned(Rectangle marker, Rectangle value) {
		if (marker == null || value == null || marker.isNullRectangle() || value.isNullRectangle()) {
			return false;
		}
		Point cm = marker.getCenter();
		Point cv = value.getCenter();
		boolean line = within(cv.getY(), marker.getY1(), marker.getY2()) || within(cm.getY(), value.getY1(), value.getY2());
		boolean col = within(cv.getX(), marker.getX1(), marker.getX2()) || within(cm.getX(), value.getX1(), value.getX2());
		return line || col;
	}

	private static boolean within(double v, double a, double b) {
		return v >= Math.min(a, b) && v <= Math.max(a, b);
	}
}
