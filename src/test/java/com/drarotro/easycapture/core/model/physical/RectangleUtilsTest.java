/*
 * Checks that Rectangle behaves as a value, with equality, hash code, centre and a null form, and
 * checks the column, line and near-alignment tests of RectangleUtils.
 */
package com.drarotro.easycapture.core.model.physical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RectangleUtilsTest {

	@Test
	public void rectanglesAreValuesWithCentreAndNullForm() {
		// From corners (10,20) and (30,60), the centre is (20,40).
		Rectangle r = new Rectangle(10, 20, 30, 60);
		assertEquals(new Rectangle(10, 20, 30, 60), r);
		assertEquals(new Rectangle(10, 20, 30, 60).hashCode(), r.hashCode());
		assertNotEquals(new Rectangle(10, 20, 30, 61), r);
		assertEquals(20, r.getCenter().getX(), 1e-9);
		assertEquals(40, r.getCenter().getY(), 1e-9);
		// The no-argument rectangle is the null form; a zero-size one at (5,5) is not.
		assertTrue(new Rectangle().isNullRectangle());
		assertFalse(new Rectangle(5, 5, 5, 5).isNullRectangle());
	}

	@Test
	public void alignmentOfRectangles() {
		// label spans x 100 to 200 and y 100 to 120. below overlaps it horizontally, right
		// overlaps it vertically, and elsewhere overlaps it on neither axis.
		Rectangle label = new Rectangle(100, 100, 200, 120);
		Rectangle below = new Rectangle(150, 300, 260, 320);
		Rectangle right = new Rectangle(400, 110, 500, 130);
		Rectangle elsewhere = new Rectangle(600, 600, 700, 620);
		assertTrue(RectangleUtils.isInCol(Arrays.asList(label, below)));
		assertFalse(RectangleUtils.isInCol(Arrays.asList(label, right)));
		assertTrue(RectangleUtils.isInLine(Arrays.asList(label, right)));
		assertFalse(RectangleUtils.isInLine(Arrays.asList(label, below)));
		// Adding right breaks the column, so a group is in a column only if every member lines up.
		assertFalse(RectangleUtils.isInCol(Arrays.asList(label, below, right)));
		assertTrue(RectangleUtils.isAlmostAligned(label, right));
		assertTrue(RectangleUtils.isAlmostAligned(label, below));
		assertFalse(RectangleUtils.isAlmostAligned(label, elsewhere));
		// An empty rectangle or a null argument is never aligned.
		assertFalse(RectangleUtils.isAlmostAligned(label, new Rectangle()));
		assertFalse(RectangleUtils.isAlmostAligned(null, right));
	}
}
