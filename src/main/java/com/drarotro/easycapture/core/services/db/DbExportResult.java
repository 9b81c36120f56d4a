/*
 * Describes one database export as a bean that Jackson can read and write. The constructor fills
 * only the request fields. The outcome fields (state, start and end dates, export path, error)
 * stay null until set, and the per-collection counts start as an empty map. Unknown JSON
 * properties are ignored when reading.
 */
package com.drarotro.easycapture.core.services.db;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A database export: what was asked (folder, which archives, up to which dates, for which buyer) and how it went
 * (state, dates, folder written, number of documents written per collection, error).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DbExportResult {

	/**
	 * State has no initial value; it is null until setState is called, after either constructor.
	 */
	public enum STATE { IN_PROGRESS, DONE, FAILED }

	private String exportFolder;
	private boolean archiveLogs;
	private boolean archiveBundles;
	private boolean archiveDocs;
	private GregorianCalendar docsDateTo;
	private GregorianCalendar bundlesDateTo;
	private String buyerID;
	/**
	 * Volatile so that a state set by the thread running the export is seen by another thread
	 * reading it; the other fields have no such guarantee.
	 */
	private volatile STATE state;
	private Date startDate;
	private Date endDate;
	private String exportPath;
	private String error;
	/**
	 * Insertion order is kept, so collections are listed in the order their counts were first put;
	 * volatile covers only replacing the map through its setter.
	 */
	private volatile Map<String, Long> exportedCollections = new LinkedHashMap<>();

	/**
	 * Jackson builds instances through this no-argument constructor; every field stays at its
	 * default except the empty map.
	 */
	public DbExportResult() {
	}

	public DbExportResult(String exportFolder, boolean archiveLogs, boolean archiveBundles, boolean archiveDocs, GregorianCalendar docsDateTo,
						  GregorianCalendar bundlesDateTo, String buyerID) {
		this.exportFolder = exportFolder;
		this.archiveLogs = archiveLogs;
		this.archiveBundles = archiveBundles;
		this.archiveDocs = archiveDocs;
		this.docsDateTo = docsDateTo;
		this.bundlesDateTo = bundlesDateTo;
		this.buyerID = buyerID;
	}

	public String getExportFolder() {
		return exportFolder;
	}

	public void setExportFolder(String exportFolder) {
		this.exportFolder = exportFolder;
	}

	/**
	 * The get prefix on a boolean still gives Jackson the property name archiveLogs, matching the
	 * field.
	 */
	public boolean getArchiveLogs() {
		return archiveLogs;
	}

	public void setArchiveLogs(boolean archiveLogs) {
		this.archiveLogs = archiveLogs;
	}

	public boolean getArchiveBundles() {
		return archiveBundles;
	}

	public void setArchiveBundles(boolean archiveBundles) {
		this.archiveBundles = archiveBundles;
	}

	public boolean getArchiveDocs() {
		return archiveDocs;
	}

	public void setArchiveDocs(boolean archiveDocs) {
		this.archiveDocs = archiveDocs;
	}

	public GregorianCalendar getDocsDateTo() {
		return docsDateTo;
	}

	public void setDocsDateTo(GregorianCalendar docsDateTo) {
		this.docsDateTo = docsDateTo;
	}

	public GregorianCalendar getBundlesDateTo() {
		return bundlesDateTo;
	}

	public void setBundlesDateTo(GregorianCalendar bundlesDateTo) {
		this.bundlesDateTo = bundlesDateTo;
	}

	public String getBuyerID() {
		return buyerID;
	}

	public void setBuyerID(String buyerID) {
		this.buyerID = buyerID;
	}

	public STATE getState() {
		return state;
	}

	public void setState(STATE state) {
		this.state = state;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getExportPath() {
		return exportPath;
	}

	public void setExportPath(String exportPath) {
		this.exportPath = exportPath;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Map<String, Long> getExportedCollections() {
		return exportedCollections;
	}

	/**
	 * Replaces the map itself; passing null makes getExportedCollections return null.
	 */
	public void setExportedCollections(Map<String, Long> exportedCollections) {
		this.exportedCollections = exportedCollections;
	}
}
