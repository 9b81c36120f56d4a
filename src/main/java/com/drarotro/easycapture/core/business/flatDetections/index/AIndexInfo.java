package com.drarotro.easycapture.core.business.flatDetections.index;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Base of the captured indexes (type information: see IndexInfo). */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AIndexInfo implements IndexInfo {

	private String id;
	private String name;
	private int idUnit = 1;
	private int numPage;
	private boolean lockValue;

	protected AIndexInfo() {
	}

	protected AIndexInfo(String id, String name, int numPage) {
		this.id = id;
		this.name = name;
		this.numPage = numPage;
	}

	/** Copies the common values of another index. */
	protected AIndexInfo(AIndexInfo other) {
		this(other.id, other.name, other.numPage);
		this.idUnit = other.idUnit;
		this.lockValue = other.lockValue;
	}

	/** Puts the values in the form of their type (see DocIndexType#format). */
	public abstract void formatIndexInfo();

	/** Removes the blanks around the values. */
	public abstract void trimValues();

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int getIdUnit() {
		return idUnit;
	}

	public void setIdUnit(int idUnit) {
		this.idUnit = idUnit;
	}

	@Override
	public int getNumPage() {
		return numPage;
	}

	public void setNumPage(int numPage) {
		this.numPage = numPage;
	}

	@Override
	public boolean getLockValue() {
		return lockValue;
	}

	public void setLockValue(boolean lockValue) {
		this.lockValue = lockValue;
	}
}
