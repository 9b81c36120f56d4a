package com.drarotro.easycapture.core.services.accounting.Aimport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportBDDSQL;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportSageOM;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportSageOMC;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportXML;
import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAO;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import play.Logger;

/**
 * The import templates, and the reading of a chart of accounts with one of them: the template's mapping gives, for
 * each Account property (accountNumber, label, genericAccountNumber, type), the column index of a text/CSV row, the
 * XPath under an XML account element, or the column of a row returned by the template's SQL query. Sage (OM and OMC)
 * files are delimited text exports whose first row names Sage's fields.
 */
public class AccountingImportService {

	private static final Logger.ALogger logger = Logger.of(AccountingImportService.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/** Sage fields of general (CG_) and third-party (CT_) accounts, and the Account property each gives. */
	private static final Map<String, String> SAGE_FIELDS = Map.of("CG_NUM", "accountNumber", "CG_INTITULE", "label", "CT_NUM", "accountNumber",
			"CT_INTITULE", "label", "CG_NUMPRINC", "genericAccountNumber", "CT_TYPE", "type");

	private final AccountTemplateImportDAO templateImportDAO;

	@Inject
	public AccountingImportService(AccountTemplateImportDAO templateImportDAO) {
		this.templateImportDAO = templateImportDAO;
	}

	/** The templates of exactly this kind. */
	public <T extends AccountsTemplateImport> Iterable<T> getByType(Class<T> type) {
		return StreamSupport.stream(getAll().spliterator(), false).filter(t -> t.getClass() == type).map(type::cast).collect(Collectors.toList());
	}

	/** The template in use, or null. */
	public AccountsTemplateImport getDefaultImportTemplates() {
		return StreamSupport.stream(getAll().spliterator(), false).filter(AccountsTemplateImport::isUsed).findFirst().orElse(null);
	}

	public AccountsTemplateImport getImportTemplateById(String id) {
		return templateImportDAO.getByID(id);
	}

	public Iterable<AccountsTemplateImport> getAll() {
		return templateImportDAO.getAll();
	}

	/**
	 * Checks that the template can read accounts, then saves it for the buyer (see save).
	 *
	 * @throws IllegalArgumentException when it can't: no column or path for the account number, a column that is no
	 *         index, no separator, an XML account path that is no XPath, an SQL template without URL or query
	 */
	public void saveAndCheckExportTemplate(AccountsTemplateImport template, String buyerID, OBUser user) {
		boolean sage = template instanceof AccountsTemplateImportSageOM || template instanceof AccountsTemplateImportSageOMC;
		if (!sage && blank(template.getMapping().get("accountNumber"))) {
			throw new IllegalArgumentException("No mapping for the account number");
		}
		if (template instanceof AccountsTemplateImportTxtCSV) {
			AccountsTemplateImportTxtCSV csv = (AccountsTemplateImportTxtCSV) template;
			if (csv.getSeparator() == null || csv.getSeparator().isEmpty() || !template.getMapping().values().stream().allMatch(v -> v.matches("\\d+"))) {
				throw new IllegalArgumentException("A text template needs a separator and column indexes");
			}
		} else if (template instanceof AccountsTemplateImportXML) {
			try {
				XPathFactory.newInstance().newXPath().compile(((AccountsTemplateImportXML) template).getAccountPath());
			} catch (XPathExpressionException | NullPointerException e) {
				throw new IllegalArgumentException("Bad account path", e);
			}
		} else if (template instanceof AccountsTemplateImportBDDSQL) {
			AccountsTemplateImportBDDSQL sql = (AccountsTemplateImportBDDSQL) template;
			if (blank(sql.getJdbcUrl()) || blank(sql.getQuery())) {
				throw new IllegalArgumentException("An SQL template needs a URL and a query");
			}
		}
		template.setBuyerID(buyerID);
		save(template, user);
	}

	private static boolean blank(String text) {
		return text == null || text.isBlank();
	}

	/** Saves the template (a new one gets its id); a template marked used becomes the only one used. */
	public void save(AccountsTemplateImport template, OBUser user) {
		templateImportDAO.save(template);
		if (template.isUsed()) {
			templateImportDAO.changeTemplateUsed(template.getId());
		}
		logger.info("Import template " + template.getId() + " saved by " + OBUser.loginOf(user));
	}

	/**
	 * Reads the accounts with the template (an SQL template reads its database, data is then unused); each belongs to
	 * the template's buyer. Rows without account number are skipped.
	 */
	public List<Account> readAccounts(AccountsTemplateImport template, InputStream data) throws IOException, SQLException {
		List<Map<String, String>> rows = new ArrayList<>();
		Map<String, String> mapping = template.getMapping();
		if (template instanceof AccountsTemplateImportBDDSQL) {
			AccountsTemplateImportBDDSQL sql = (AccountsTemplateImportBDDSQL) template;
			try (Connection connection = DriverManager.getConnection(sql.getJdbcUrl(), sql.getLogin(), sql.getPassword());
					PreparedStatement statement = connection.prepareStatement(sql.getQuery());
					ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					Map<String, String> row = new HashMap<>();
					for (Map.Entry<String, String> column : mapping.entrySet()) {
						row.put(column.getKey(), result.getString(column.getValue()));
					}
					rows.add(row);
				}
			}
		} else if (template instanceof AccountsTemplateImportXML) {
			rows = readXML(((AccountsTemplateImportXML) template).getAccountPath(), mapping, data);
		} else {
			BufferedReader reader = new BufferedReader(new InputStreamReader(data, Charset.forName(template.getEncoding())));
			List<String> lines = reader.lines().filter(l -> !l.isBlank()).collect(Collectors.toList());
			if (template instanceof AccountsTemplateImportTxtCSV) {
				AccountsTemplateImportTxtCSV csv = (AccountsTemplateImportTxtCSV) template;
				for (String line : lines.subList(Math.min(csv.getNbHeaderLines(), lines.size()), lines.size())) {
					List<String> cells = split(line, csv.getSeparator(), csv.getTextQualifier());
					Map<String, String> row = new HashMap<>();
					mapping.forEach((property, column) -> {
						int index = Integer.parseInt(column.trim());
						row.put(property, index < cells.size() ? cells.get(index) : null);
					});
					rows.add(row);
				}
			} else if (!lines.isEmpty()) {
				String separator = lines.get(0).contains(";") ? ";" : lines.get(0).contains("\t") ? "\t" : ",";
				List<String> fields = split(lines.get(0), separator, "\"");
				for (String line : lines.subList(1, lines.size())) {
					List<String> cells = split(line, separator, "\"");
					Map<String, String> row = new HashMap<>();
					for (int i = 0; i < fields.size() && i < cells.size(); i++) {
						String property = SAGE_FIELDS.get(fields.get(i).trim().toUpperCase());
						if (property != null) {
							row.put(property, cells.get(i));
						}
					}
					rows.add(row);
				}
			}
		}
		List<Account> accounts = new ArrayList<>();
		for (Map<String, String> row : rows) {
			row.replaceAll((property, value) -> value == null ? null : value.trim());
			if (!blank(row.get("accountNumber"))) {
				Account account = MAPPER.convertValue(row, Account.class);
				account.setBuyerID(template.getBuyerID());
				accounts.add(account);
			}
		}
		return accounts;
	}

	private static List<Map<String, String>> readXML(String accountPath, Map<String, String> mapping, InputStream data) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList nodes = (NodeList) xpath.evaluate(accountPath, factory.newDocumentBuilder().parse(data), XPathConstants.NODESET);
			List<Map<String, String>> rows = new ArrayList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Map<String, String> row = new HashMap<>();
				for (Map.Entry<String, String> field : mapping.entrySet()) {
					row.put(field.getKey(), xpath.evaluate(field.getValue(), nodes.item(i)));
				}
				rows.add(row);
			}
			return rows;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Can't read the XML accounts", e);
		}
	}

	/** The cells of a delimited row; a qualifier around a cell is dropped, a doubled one inside it stands for itself. */
	private static List<String> split(String line, String separator, String qualifier) {
		List<String> cells = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		String q = qualifier == null ? "" : qualifier;
		int i = 0;
		while (i < line.length()) {
			if (!q.isEmpty() && line.startsWith(q, i)) {
				if (quoted && line.startsWith(q, i + q.length())) {
					cell.append(q);
					i += q.length();
				} else {
					quoted = !quoted;
				}
				i += q.length();
			} else if (!quoted && line.startsWith(separator, i)) {
				cells.add(cell.toString());
				cell.setLength(0);
				i += separator.length();
			} else {
				cell.append(line.charAt(i++));
			}
		}
		cells.add(cell.toString());
		return cells;
	}
}
