/*
 * Plain coordinate pair made by Rectangle.getCenter and read by the RectangleUtils alignment
 * tests.
 */
package com.drarotro.easycapture.core.model.physical;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A point of a page, in the coordinates of its rectangles. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Point {

	private double x;
	private double y;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	@Override
	public String toString() {
		// Prints as "(x, y)"; for example, Point(1.5, 2) prints "(1.5, 2.0)".
		return "(" + x + ", " + y + ")";
	}
}
