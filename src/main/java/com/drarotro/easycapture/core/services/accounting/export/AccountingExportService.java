/*
 * Writes a bundle of account entries with the export template marked used. For client export,
 * export hands the bundle back with its export flag set and writes nothing. Otherwise rows turns
 * each entry line, or each ventilation of it, into a map of variable values. writeCSV writes these
 * maps as delimited text, or a Mustache script renders them through a scope that groups the rows
 * by piece number. The result goes to a temp file, which is returned with its content type and
 * plain name. Within one rows call, buyer, third party, document, document type and ledger type
 * lookups are cached.
 */
package com.drarotro.easycapture.core.services.accounting.export;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AnalyticalVentilation;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateScript;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateTxtCSV;
import com.drarotro.easycapture.core.accounting.template.export.ExportColumn;
import com.drarotro.easycapture.core.accounting.template.export.ExportType;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAO;
import com.drarotro.easycapture.core.dao.accounting.LedgerTypeDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAO;
import com.drarotro.easycapture.core.dao.corporate.ThirdPartDAO;
import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.bean.AdditionalInformation;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.AccountingConfigurationService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.google.inject.Inject;

import play.Logger;

/**
 * The export templates, and the writing of a bundle with the template in use: a text/CSV file, a Mustache script
 * rendered into a file, or (Sage kinds) the bundle handed to the client, which writes it and reports the result.
 * Each entry line gives one row of variable values (one per ventilation of the line when the template binds an
 * analytic variable).
 */
public class AccountingExportService {

	private static final Logger.ALogger logger = Logger.of(AccountingExportService.class);
	/** The variable that tells the entries apart (their piece numbers). */
	private static final String ENTRY_KEY = "PIECE_NUMBER_ENTRY_VARIABLE";

	private final AccountingTemplateExportDAO templateExportDAO;
	private final ExportAccountingServiceMustache mustacheService;
	private final AccountingConfigurationService configurationService;
	private final BuyerDAO buyerDAO;
	private final ThirdPartDAO thirdPartDAO;
	private final DocumentBeanDao documentBeanDao;
	private final DocumentTypeDAO documentTypeDAO;
	private final LedgerTypeDAO ledgerTypeDAO;
	private final AccountDAO accountDao;

	@Inject
	public AccountingExportService(AccountingTemplateExportDAO templateExportDAO, ExportAccountingServiceMustache mustacheService,
			AccountingConfigurationService configurationService, BuyerDAO buyerDAO, ThirdPartDAO thirdPartDAO, DocumentBeanDao documentBeanDao,
			DocumentTypeDAO documentTypeDAO, LedgerTypeDAO ledgerTypeDAO, AccountDAO accountDao) {
		this.templateExportDAO = templateExportDAO;
		this.mustacheService = mustacheService;
		this.configurationService = configurationService;
		this.buyerDAO = buyerDAO;
		this.thirdPartDAO = thirdPartDAO;
		this.documentBeanDao = documentBeanDao;
		this.documentTypeDAO = documentTypeDAO;
		this.ledgerTypeDAO = ledgerTypeDAO;
		this.accountDao = accountDao;
	}

	/** The templates of exactly this kind. */
	public <T extends AccountingExportTemplate> Iterable<T> getByType(Class<T> type) {
		// The class must match exactly: getClass() is compared with ==, so subclasses of type are
		// left out.
		return StreamSupport.stream(getAll().spliterator(), false).filter(t -> t.getClass() == type).map(type::cast).collect(Collectors.toList());
	}

	public AccountingExportTemplate getByID(String id) {
		return templateExportDAO.getByID(id);
	}

	/** The template in use, or null. */
	public AccountingExportTemplate getDefaultExportTemplate() {
		// If several templates are marked used, the first in the DAO's iteration order is
		// returned.
		return StreamSupport.stream(getAll().spliterator(), false).filter(AccountingExportTemplate::isUsed).findFirst().orElse(null);
	}

	public Iterable<AccountingExportTemplate> getAll() {
		return templateExportDAO.getAll();
	}

	/** Saves the template for the buyer (a new one gets its id); a template marked used becomes the only one used. */
	public void save(AccountingExportTemplate template, String buyerID, OBUser user) {
		// Any buyer id the template already had is overwritten before the save.
		template.setBuyerID(buyerID);
		templateExportDAO.save(template);
		if (template.isUsed()) {
			// This runs after the DAO save, so a new template already has its id here.
			templateExportDAO.changeTemplateUsed(template.getId());
		}
		logger.info("Export template " + template.getId() + " saved by " + OBUser.loginOf(user));
	}

	/** How the template in use exports, or null without one. */
	public ExportType getExportType() {
		AccountingExportTemplate template = getDefaultExportTemplate();
		// BundleService compares this with CLIENT_EXPORT, so a null here leads it to mark the
		// bundle EXPORTED.
		return template == null ? null : template.getExportType();
	}

	/**
	 * Exports the entries of the bundle with the template in use, pieces numbered from nbStartPiece.
	 *
	 * @param fileName name of the file written, without extension (empty: a name from the date)
	 * @param extension extension of the file written (empty: the template's)
	 * @throws OBException when no template is in use
	 */
	public ExportedBundle export(AccountEntryBundle bundle, int nbStartPiece, String fileName, String extension) throws IOException, OBException {
		AccountingExportTemplate template = getDefaultExportTemplate();
		if (template == null) {
			throw new OBException("No accounting export template in use");
		}
		// The client writes the file itself. The bundle comes back flagged exported, and
		// BundleService sets it IN_PROGRESS.
		if (template.getExportType() == ExportType.CLIENT_EXPORT) {
			return new ExportedBundle(bundle, true);
		}
		List<Map<String, Object>> rows = rows(template, bundle, nbStartPiece);
		// With fileName and extension both empty and a template extension of csv, the name follows
		// the pattern export_yyyyMMdd_HHmmss.csv.
		String name = (fileName == null || fileName.isEmpty() ? "export_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) : fileName)
				+ "." + (extension == null || extension.isEmpty() ? template.getExtension() : extension);
		// createTempFile takes name as a suffix, so the file on disk is bundle, a random part,
		// then name; the plain name goes separately to ExportedBundleFile.
		Path file = Files.createTempFile("bundle", name);
		// The file is removed only when the JVM exits, so it stays readable after this method
		// returns.
		file.toFile().deleteOnExit();
		// Charset.forName throws for a null or unknown encoding before anything is written.
		try (Writer writer = Files.newBufferedWriter(file, Charset.forName(template.getEncoding()))) {
			if (template instanceof AccountingExportTemplateTxtCSV) {
				writeCSV((AccountingExportTemplateTxtCSV) template, rows, writer);
			} else if (template instanceof AccountingExportTemplateScript) {
				mustacheService.write(((AccountingExportTemplateScript) template).getScript(), scope(template, bundle, rows), writer);
			} else {
				// Any other template kind writes nothing and reports not exported; the empty temp
				// file is left for deleteOnExit.
				return new ExportedBundle(bundle, false);
			}
		}
		String contentType = template instanceof AccountingExportTemplateTxtCSV ? "text/csv" : "text/plain";
		return new ExportedBundleFile(bundle, file.toFile(), contentType + "; charset=" + template.getEncoding(), name);
	}

	private static void writeCSV(AccountingExportTemplateTxtCSV template, List<Map<String, Object>> rows, Writer writer) throws IOException {
		List<ExportColumn> columns = template.getColumns();
		// The header holds the column titles, quoted like text values.
		if (template.isHeader()) {
			writer.write(columns.stream().map(c -> quote(template, c.getTitle())).collect(Collectors.joining(template.getSeparator())) + "\r\n");
		}
		for (Map<String, Object> row : rows) {
			writer.write(columns.stream().map(c -> {
				Object value = row.get(c.getIdToBind());
				// Strings get the text qualifier. Other values go through format unquoted, so an
				// unbound column or a null value gives an empty field. Each row ends with CRLF on
				// every platform.
				return value instanceof String ? quote(template, (String) value) : format(template, value);
			}).collect(Collectors.joining(template.getSeparator())) + "\r\n");
		}
	}

	private static String quote(AccountingExportTemplateTxtCSV template, String text) {
		String q = template.getTextQualifier();
		// With qualifier " the text a"b becomes "a""b", because inner qualifiers are doubled. An
		// empty or null qualifier leaves the text unchanged, separators included.
		return q == null || q.isEmpty() ? text : q + text.replace(q, q + q) + q;
	}

	/** A value as text: amounts with the template's decimal separator, dates in its format, nothing for null. */
	private static String format(AccountingExportTemplate template, Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof BigDecimal) {
			// toPlainString avoids exponent forms such as 1E+3. With separator "," the value
			// 1234.50 gives 1234,50.
			return ((BigDecimal) value).toPlainString().replace(".", template.getDecimalSeparator());
		}
		if (value instanceof Date) {
			// Uses the template's pattern; a null pattern makes the SimpleDateFormat constructor
			// throw.
			return new SimpleDateFormat(template.getDateFormat()).format(value);
		}
		return value.toString();
	}

	/** The Mustache scope: the first row's values, "lines" (every row) and "entries" (the first row of each entry and its "lines"). */
	private static Map<String, Object> scope(AccountingExportTemplate template, AccountEntryBundle bundle, List<Map<String, Object>> rows) {
		Map<String, Object> scope = new HashMap<>();
		// Keyed by piece number and insertion-ordered, so entries keep the bundle's order.
		Map<Object, List<Map<String, Object>>> byEntry = new LinkedHashMap<>();
		List<Map<String, String>> lines = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			Map<String, String> text = new HashMap<>();
			row.forEach((k, v) -> text.put(k, format(template, v)));
			lines.add(text);
			// Each entry gets its own copy of the row text, so the maps under "lines" and under
			// "entries" are separate objects.
			byEntry.computeIfAbsent(row.get(ENTRY_KEY), k -> new ArrayList<>()).add(new HashMap<>(text));
		}
		if (!lines.isEmpty()) {
			// Top-level keys come from the first row only; an empty bundle gives only the two
			// empty lists.
			scope.putAll(lines.get(0));
		}
		scope.put("lines", lines);
		scope.put("entries", byEntry.values().stream().map(entryLines -> {
			// An entry's own keys are its first line's values, such as the piece number and entry
			// date its lines share.
			Map<String, Object> entry = new HashMap<>(entryLines.get(0));
			entry.put("lines", entryLines);
			return entry;
		}).collect(Collectors.toList()));
		return scope;
	}

	/** The rows of the bundle: one per entry line, or per ventilation of the line when the template binds analytic variables. */
	private List<Map<String, Object>> rows(AccountingExportTemplate template, AccountEntryBundle bundle, int nbStartPiece) {
		List<String> variables = template.getVariablesToBind();
		// Any bound variable starting with ANALYTIC_ switches on splitting lines by ventilation.
		boolean analytic = variables.stream().anyMatch(v -> v.startsWith("ANALYTIC_"));
		// Cache keys join a prefix and an id, so a null id gives keys such as buyernull, and null
		// results are cached too.
		Map<String, Object> cache = new HashMap<>();
		List<Map<String, Object>> rows = new ArrayList<>();
		Date now = new Date();
		// One piece number per entry: with nbStartPiece 100 and three entries, the pieces are 100,
		// 101 and 102, however many lines each entry has.
		int piece = nbStartPiece;
		for (AccountEntry entry : bundle.getListAccountEntries()) {
			Buyer buyer = cached(cache, "buyer" + entry.getBuyerID(), () -> buyerDAO.getByID(entry.getBuyerID()));
			// Amounts are rounded to this per-buyer count of decimals.
			int decimals = configurationService.getConfig(buyer).getAmountDecimals();
			ThirdPart thirdPart = cached(cache, "thirdPart" + entry.getThirdPartID(), () -> thirdPartDAO.getByID(entry.getThirdPartID()));
			DocumentBean bean = cached(cache, "bean" + entry.getDocumentBeanId(),
					() -> entry.getDocumentBeanId() == null ? null : documentBeanDao.getByIdWithoutRPages(entry.getDocumentBeanId()));
			DocumentType type = cached(cache, "type" + entry.getDocumentType(), () -> documentTypeDAO.getByID(entry.getDocumentType()));
			String ledgerTypeId = entry.getLedger() == null ? null : entry.getLedger().getLedgerType();
			LedgerType ledgerType = cached(cache, "ledgerType" + ledgerTypeId, () -> ledgerTypeDAO.getByID(ledgerTypeId));
			// The first line of each type supplies the entry-level account numbers repeated on
			// every row of the entry.
			AccountEntryLine thirdPartLine = first(entry, AccountEntryLine.LINE_TYPE.THIRDPART);
			AccountEntryLine generalLine = first(entry, AccountEntryLine.LINE_TYPE.GENERAL);
			int lineNumber = 0;
			for (AccountEntryLine line : entry.getLines()) {
				Map<String, Object> row = new HashMap<>();
				row.put("BUYER_VARIABLE", buyer == null ? null : buyer.getName());
				row.put("THIRDPART_VARIABLE", thirdPart == null ? null : thirdPart.getName());
				row.put("EXPORT_DATE_VARIABLE", now);
				row.put("ENTRY_DATE_VARIABLE", entry.getEntryDate());
				BigDecimal debit = amount(line.getDebit(), decimals), credit = amount(line.getCredit(), decimals);
				row.put("DEBIT_VARIABLE", debit);
				row.put("CREDIT_VARIABLE", credit);
				row.put("VAT_RATE_VARIABLE", BigDecimal.valueOf(line.getVatRate()).stripTrailingZeros());
				// Equal amounts, for example 0 and 0, count as debit.
				boolean isDebit = debit.compareTo(credit) >= 0;
				row.put("DEBIT_OR_CREDIT_VARIABLE", isDebit ? "D" : "C");
				row.put("LABEL_DEBIT_CREDIT_VARIABLE", isDebit ? "DEBIT" : "CREDIT");
				row.put(ENTRY_KEY, piece);
				row.put("LABEL_VARIABLE", line.getLabel());
				row.put("ACCOUNT_VARIABLE", line.getAccountNumber());
				row.put("DOCUMENT_PERSONAL_ACCOUNT_NUMBER", thirdPartLine == null ? null : thirdPartLine.getPersonalAccountNumber());
				row.put("DOCUMENT_GENERAL_ACCOUNT_NUMBER", generalLine == null ? null : generalLine.getAccountNumber());
				// A null or empty personal account number falls back to the general account, both
				// for this variable and for the account lookup below.
				boolean personal = line.getPersonalAccountNumber() != null && !line.getPersonalAccountNumber().isEmpty();
				row.put("PERSONALACCOUNT_OR_ACCOUNT_VARIABLE", personal ? line.getPersonalAccountNumber() : line.getAccountNumber());
				row.put("PERSONAL_ACCOUNT_VARIABLE", line.getPersonalAccountNumber());
				row.put("ID_DMS_VARIABLE", bean == null ? null : bean.getDocumentOutputs().getIDDMS());
				row.put("ID_DOCUMENT", entry.getDocumentBeanId());
				row.put("FINANCIAL_PERIOD_STARTDATE", entry.getFinancialPeriod() == null ? null : entry.getFinancialPeriod().getStartDate());
				row.put("FINANCIAL_PERIOD_ENDDATE", entry.getFinancialPeriod() == null ? null : entry.getFinancialPeriod().getEndDate());
				row.put("LEDGER_NAME", entry.getLedger() == null ? null : entry.getLedger().getName());
				row.put("LEDGER_CODE", entry.getLedger() == null ? null : entry.getLedger().getCode());
				row.put("LEDGER_TYPE", ledgerType == null ? null : ledgerType.getName());
				row.put("ACCOUNT_NUMBER", line.getAccountNumber());
				row.put("PERSONAL_ACCOUNT_NUMBER", line.getPersonalAccountNumber());
				// Looked up only when one of these two variables is bound, once per line and
				// without the cache.
				if (variables.contains("ACCOUNT_LABEL") || variables.contains("ACCOUNT_ADDITIONAL_INFORMATION")) {
					Account account = personal ? accountDao.getPersonalAccountByAccountNumber(line.getPersonalAccountNumber(), entry.getBuyerID(), true)
							: accountDao.getAccountByAccountNumber(line.getAccountNumber(), entry.getBuyerID(), true);
					row.put("ACCOUNT_LABEL", account == null ? null : account.getLabel());
					row.put("ACCOUNT_ADDITIONAL_INFORMATION", account == null ? null : String.join(" ", account.getAdditionalInformations().values()));
				}
				row.put("DOCUMENT_TYPE", type == null ? null : type.getName());
				// Counts the entry's lines from 1; all ventilation rows of a line share its
				// number.
				row.put("LINE_NUMBER_IN_ENTRY", ++lineNumber);
				for (String variable : variables) {
					// Keys set above take precedence over a document index or additional
					// information with the same name.
					if (!row.containsKey(variable)) {
						row.put(variable, otherVariable(variable, bean, buyer, line));
					}
				}
				// A line without ventilations still yields one row. Its ANALYTIC_ values are the
				// ones otherVariable filled in above.
				if (analytic && !line.getVentilations().isEmpty()) {
					for (AnalyticalVentilation ventilation : line.getVentilations()) {
						// Each ventilation row copies the line's row, so the analytic values never
						// leak between rows.
						Map<String, Object> analyticRow = new HashMap<>(row);
						analyticRow.put("ANALYTIC_AMOUNT", amount(ventilation.getAmount(), decimals));
						analyticRow.put("ANALYTIC_PERCENT", BigDecimal.valueOf(ventilation.getPercent()).stripTrailingZeros());
						analyticRow.put("ANALYTIC_PLAN_CODE", ventilation.getPlanCode());
						analyticRow.put("ANALYTIC_PLAN_NAME", ventilation.getPlanName());
						analyticRow.put("ANALYTIC_SECTION_CODE", ventilation.getSectionCode());
						analyticRow.put("ANALYTIC_SECTION_NAME", ventilation.getSectionName());
						rows.add(analyticRow);
					}
				} else {
					rows.add(row);
				}
			}
			// Incremented after every entry, even one without lines, which leaves a gap in the
			// numbering.
			piece++;
		}
		return rows;
	}

	/** A document index (by id), else a buyer additional information (by label), else a user column of the line (by key). */
	private static Object otherVariable(String variable, DocumentBean bean, Buyer buyer, AccountEntryLine line) {
		// A document index comes first, then buyer additional information, then the line's
		// additional columns.
		DocumentIndexInfo index = bean == null || bean.getFlatDocumentIndexes() == null ? null : bean.getFlatDocumentIndexes().getIndexInfoByID(variable);
		if (index != null) {
			return index.getFormattedValue();
		}
		if (buyer != null) {
			for (AdditionalInformation information : buyer.getAdditionalInformations()) {
				if (Objects.equals(information.getLabel(), variable)) {
					return information.getValue();
				}
			}
		}
		return line.getAdditionalColumns().get(variable);
	}

	private static AccountEntryLine first(AccountEntry entry, AccountEntryLine.LINE_TYPE type) {
		return entry.getLines().stream().filter(l -> l.getType() == type).findFirst().orElse(null);
	}

	private static BigDecimal amount(double value, int decimals) {
		// BigDecimal.valueOf reads the double through its shortest decimal text, so 10.005 with 2
		// decimals rounds HALF_UP to 10.01.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP);
	}

	@SuppressWarnings("unchecked")
	private static <T> T cached(Map<String, Object> cache, String key, Supplier<T> load) {
		// containsKey rather than a null check, so a lookup that returned null is not repeated.
		if (!cache.containsKey(key)) {
			cache.put(key, load.get());
		}
		return (T) cache.get(key);
	}
}
