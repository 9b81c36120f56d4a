package com.drarotro.easycapture.core.model.physical;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Axis-aligned rectangle from (x1, y1) (top left) to (x2, y2) (bottom right), in pixels of the
 * page image or in percent of a page. Two rectangles are equal when their four coordinates are.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rectangle {

	private double x1;
	private double y1;
	private double x2;
	private double y2;

	/** The null rectangle: every coordinate is 0. */
	public Rectangle() {
	}

	public Rectangle(double x1, double y1, double x2, double y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public double getX1() {
		return x1;
	}

	public void setX1(double x1) {
		this.x1 = x1;
	}

	public double getY1() {
		return y1;
	}

	public void setY1(double y1) {
		this.y1 = y1;
	}

	public double getX2() {
		return x2;
	}

	public void setX2(double x2) {
		this.x2 = x2;
	}

	public double getY2() {
		return y2;
	}

	public void setY2(double y2) {
		this.y2 = y2;
	}

	@JsonIgnore
	public double getWidth() {
		return x2 - x1;
	}

	@JsonIgnore
	public double getHeight() {
		return y2 - y1;
	}

	@JsonIgnore
	public Point getCenter() {
		return new Point((x1 + x2) / 2, (y1 + y2) / 2);
	}

	/** True for the rectangle of no position, whose four coordinates are 0. */
	@JsonIgnore
	public boolean isNullRectangle() {
		return x1 == 0 && y1 == 0 && x2 == 0 && y2 == 0;
	}

	/** True when the point lies inside this rectangle or on its border. */
	public boolean contains(Point p) {
		return p.getX() >= x1 && p.getX() <= x2 && p.getY() >= y1 && p.getY() <= y2;
	}

	/** Smallest rectangle holding this one and the other. */
	public Rectangle union(Rectangle other) {
		return new Rectangle(Math.min(x1, other.x1), Math.min(y1, other.y1), Math.max(x2, other.x2), Math.max(y2, other.y2));
	}

	/** This rectangle in percent (0-100) of the given frame (usually the page rectangle). */
	public Rectangle toPercentOf(Rectangle frame) {
		double w = frame.getWidth();
		double h = frame.getHeight();
		if (w <= 0 || h <= 0) {
			return new Rectangle(x1, y1, x2, y2);
		}
		return new Rectangle((x1 - frame.x1) * 100 / w, (y1 - frame.y1) * 100 / h, (x2 - frame.x1) * 100 / w, (y2 - frame.y1) * 100 / h);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Rectangle)) {
			return false;
		}
		Rectangle r = (Rectangle) o;
		return Double.compare(x1, r.x1) == 0 && Double.compare(y1, r.y1) == 0 && Double.compare(x2, r.x2) == 0
				&& Double.compare(y2, r.y2) == 0;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(x1, y1, x2, y2);
	}

	@Override
	public String toString() {
		return "[" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + "]";
	}
}
