package com.drarotro.easycapture.core.accounting.template.export;

import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOM;
import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOMC;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

import java.util.List;

/**
 * How a bundle of entries is exported. The file settings serve the kinds that write a file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(AccountingExportTemplateTxtCSV.class), @JsonSubTypes.Type(AccountingExportTemplateScript.class),
		@JsonSubTypes.Type(AccountingExportTemplateSageOM.class), @JsonSubTypes.Type(AccountingExportTemplateSageOMC.class)})
public abstract class AccountingExportTemplate {

	@MongoId
	@MongoObjectId
	private String id;
	private String name;
	private String buyerID;
	/** The template exports use by default (one at a time). */
	private boolean used;
	private String extension;
	private String encoding = "UTF-8";
	private String dateFormat = "dd/MM/yyyy";
	private String decimalSeparator = ",";

	/**
	 * Ids of the export variables (ExportVariableModel idToBind) the template writes, each once, in order of first use;
	 * none for the kinds the client writes.
	 */
	@JsonIgnore
	public List<String> getVariablesToBind() {
		return List.of();
	}

	@JsonIgnore
	public abstract ExportType getExportType();

	/** The kind ("@type"), written by every mapper even where the declared type is not known, e.g. in a plain list. */
	@JsonProperty("@type")
	public String typeName() {
		return getClass().getSimpleName();
	}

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

	public String getBuyerID() {
		return buyerID;
	}

	public void setBuyerID(String buyerID) {
		this.buyerID = buyerID;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getDecimalSeparator() {
		return decimalSeparator;
	}

	public void setDecimalSeparator(String decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}
}
