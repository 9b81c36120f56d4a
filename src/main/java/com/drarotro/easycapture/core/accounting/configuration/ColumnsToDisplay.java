/*
 * Holds the ordered column list of a document type's entry grid and compares two instances by that
 * list alone, so equality depends on the column order and on each column's key, title and system
 * flag.
 */
package com.drarotro.easycapture.core.accounting.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of the entry grid of a document type, in display order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnsToDisplay {

	private List<ColumnToDisplay> columnToDisplays = new ArrayList<>();

	public List<ColumnToDisplay> getColumnToDisplays() {
		return columnToDisplays;
	}

	public void setColumnToDisplays(List<ColumnToDisplay> columnToDisplays) {
		// A null argument becomes an empty list, so equals and hashCode never dereference null.
		this.columnToDisplays = columnToDisplays == null ? new ArrayList<>() : columnToDisplays;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ColumnsToDisplay && columnToDisplays.equals(((ColumnsToDisplay) o).columnToDisplays);
	}

	@Override
	public int hashCode() {
		return columnToDisplays.hashCode();
	}
}
