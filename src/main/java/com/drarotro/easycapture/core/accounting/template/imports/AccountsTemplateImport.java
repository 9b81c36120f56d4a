package com.drarotro.easycapture.core.accounting.template.imports;

import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

import java.util.HashMap;
import java.util.Map;

/**
 * How a chart of accounts is imported.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(AccountsTemplateImportXML.class), @JsonSubTypes.Type(AccountsTemplateImportTxtCSV.class),
		@JsonSubTypes.Type(AccountsTemplateImportBDDSQL.class), @JsonSubTypes.Type(AccountsTemplateImportSageOM.class),
		@JsonSubTypes.Type(AccountsTemplateImportSageOMC.class)})
public abstract class AccountsTemplateImport {

	@MongoId
	@MongoObjectId
	private String id;
	private String name;
	private String buyerID;
	/** The template imports use by default (one at a time). */
	private boolean used;
	private String encoding = "UTF-8";
	/**
	 * Where each Account property (accountNumber, label, genericAccountNumber, type) is read: a column index for
	 * text files, a path below the account element for XML, a result column for SQL. Sage kinds read Sage's own fields.
	 */
	private Map<String, String> mapping = new HashMap<>();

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

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Map<String, String> getMapping() {
		return mapping;
	}

	public void setMapping(Map<String, String> mapping) {
		this.mapping = mapping == null ? new HashMap<>() : mapping;
	}
}
