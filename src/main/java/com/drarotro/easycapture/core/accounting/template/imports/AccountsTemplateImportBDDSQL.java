/*
 * Holds the JDBC URL, login, password and query of an SQL import of the chart of accounts. The
 * inherited mapping names the result column for each Account property. The parent writes its
 * "@type" as the simple class name, and unknown JSON properties are ignored when read.
 */
package com.drarotro.easycapture.core.accounting.template.imports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Import from an SQL database, through JDBC: the query returns one account per row.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountsTemplateImportBDDSQL extends AccountsTemplateImport {

	private String jdbcUrl;
	private String login;
	private String password;
	private String query;

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
