package com.drarotro.easycapture.core.accounting.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * A column of the entry grid. System columns show the entry's own fields; the others hold values typed by the user,
 * kept in the lines under the column key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnToDisplay {

	private String key;
	private String title;
	private boolean isSystem;

	public ColumnToDisplay() {
	}

	public ColumnToDisplay(String key, String title, boolean isSystem) {
		this.key = key;
		this.title = title;
		this.isSystem = isSystem;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean getIsSystem() {
		return isSystem;
	}

	public void setIsSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ColumnToDisplay)) {
			return false;
		}
		ColumnToDisplay c = (ColumnToDisplay) o;
		return isSystem == c.isSystem && Objects.equals(key, c.key) && Objects.equals(title, c.title);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, title, isSystem);
	}
}
