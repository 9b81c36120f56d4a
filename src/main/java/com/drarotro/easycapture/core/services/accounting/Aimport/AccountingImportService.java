package com.drarotro.easycapture.core.services.accounting.Aimport;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportBDDSQL;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportSageOM;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportSageOMC;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportXML;
import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAO;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;

import play.Logger;

/**
 * The import templates with which the client reads a chart of accounts: the template's mapping gives, for each Account
 * property (accountNumber, label, genericAccountNumber, type), the column index of a text/CSV row, the XPath under an
 * XML account element, or the column of a row returned by the template's SQL query.
 */
public class AccountingImportService {

	private static final Logger.ALogger logger = Logger.of(AccountingImportService.class);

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
}
