/*
 * Builds percentage and key ventilation grids, splits amounts over their shares at two decimals,
 * and checks the rounding rule. It also checks that Jackson reads grids and a buyer breakdown back
 * as their concrete subclasses.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class AVentilateGridTest {

	/**
	 * Sets plan code P and adds one share per value, named S0, S1 and so on, then returns the same
	 * grid typed as its subclass.
	 */
	private static <G extends AVentilateGrid> G grid(G grid, double... values) {
		grid.setPlanCode("P");
		for (int i = 0; i < values.length; i++) {
			grid.getShares().add(new AVentilateGrid.Share("S" + i, values[i]));
		}
		return grid;
	}

	private static List<Double> amounts(AVentilateGrid grid, double amount) {
		return grid.ventilate(amount, 2).stream().map(AnalyticalVentilation::getAmount).collect(Collectors.toList());
	}

	@Test
	public void gridsSplitAmountsAndLastSectionTakesRounding() {
		// 10 × 33.33 % = 3.333 rounds to 3.33 twice, and the last share gets the rest, 10 − 6.66 =
		// 3.34, so the parts add up to 10.
		assertEquals(List.of(3.33, 3.33, 3.34), amounts(grid(new PercentVentilateGrid(), 33.33, 33.33, 33.34), 10));
		// A lone 50 % share is not topped up to the whole amount: 99.99 × 50 % = 49.995, rounded
		// to 50.0.
		assertEquals("half covered", List.of(50.0), amounts(grid(new PercentVentilateGrid(), 50), 99.99));
		// Keys are weights: 10 × 1/3 = 3.33, then the last share takes 10 − 3.33 = 6.67.
		assertEquals(List.of(3.33, 6.67), amounts(grid(new KeyVentilateGrid(), 1, 2), 10));
		// With keys 1 and 3 the second section gets 3/4 of the amount, reported as a 75 percent
		// share that carries the grid's plan code.
		AnalyticalVentilation v = grid(new KeyVentilateGrid(), 1, 3).ventilate(8, 2).get(1);
		assertEquals(75, v.getPercent(), 0);
		assertEquals("P", v.getPlanCode());
	}

	@Test
	public void gridsAndBreakdownComeBackAsTheirSubclass() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		AVentilateGrid back = mapper.readValue(mapper.writeValueAsString(grid(new KeyVentilateGrid(), 1, 2)), AVentilateGrid.class);
		assertTrue(back instanceof KeyVentilateGrid);
		assertEquals(List.of(3.33, 6.67), amounts(back, 10));
		assertTrue(mapper.readValue(mapper.writeValueAsString(grid(new PercentVentilateGrid(), 1)), AVentilateGrid.class) instanceof PercentVentilateGrid);
		BuyerAnalyticalBreakdown breakdown = new BuyerAnalyticalBreakdown("b");
		breakdown.addPart("6", "Plan", "P", true, null, null, grid(new PercentVentilateGrid(), 100));
		AAnalyticalBreakdown read = mapper.readValue(mapper.writeValueAsString(breakdown), AAnalyticalBreakdown.class);
		assertEquals("b", ((BuyerAnalyticalBreakdown) read).getBuyerID());
		assertTrue(read.getPlan("P").getVentilateGrids().get(0) instanceof PercentVentilateGrid);
	}
}
