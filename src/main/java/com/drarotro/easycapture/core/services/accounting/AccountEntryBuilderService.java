package com.drarotro.easycapture.core.services.accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

import com.drarotro.common.utils.DateUtil;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.configuration.AccountingTypeConfig;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.ArticleLineInfo;
import com.drarotro.easycapture.core.business.flatDetections.index.DocumentIndexInfo;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentTypeDAO;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.BuyerService;
import com.drarotro.easycapture.core.services.corporate.ThirdPartService;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.Template;
import com.drarotro.easycapture.core.template.TemplateDao;
import com.google.inject.Inject;

/**
 * Builds the account entries of a document from its indexes. The indexes read are given by role in the accounting
 * settings of the document type (AccountingTypeConfig#getEntryIndexID): DATE, PIECE_NUMBER, TOTAL_EXCL_TAX, VAT,
 * VAT_RATE, TOTAL_INCL_TAX. One entry is built per part of the third part's entry template for the document type
 * (a single blank part when it has none): the general line books the amount excluding tax on the part's account, one
 * VAT line per value of the VAT index books it on the part's VAT account, and the third-party line books the total
 * including tax (excluding tax plus VAT when the document holds none) on the third part's personal account and its
 * collective account. Charges are on the debit side; the negative amounts of a credit note turn the sides round. With
 * several parts, part n reads the n-th unit of the amount indexes (a group repeated once per part).
 */
public class AccountEntryBuilderService {

	public static final String DATE = "DATE", PIECE_NUMBER = "PIECE_NUMBER", TOTAL_EXCL_TAX = "TOTAL_EXCL_TAX", VAT = "VAT",
			VAT_RATE = "VAT_RATE", TOTAL_INCL_TAX = "TOTAL_INCL_TAX";

	private final BuyerService buyerService;
	private final ThirdPartService thirdPartService;
	private final TemplateDao templateDao;
	private final DocumentTypeDAO documentTypeDAO;
	private final AccountDAO accountDao;
	private final AccountingConfigurationService configurationService;
	private final AnalyticalBreakDownService analyticalBreakDownService;

	@Inject
	public AccountEntryBuilderService(BuyerService buyerService, ThirdPartService thirdPartService, TemplateDao templateDao,
			DocumentTypeDAO documentTypeDAO, AccountDAO accountDao, AccountingConfigurationService configurationService,
			AnalyticalBreakDownService analyticalBreakDownService) {
		this.buyerService = buyerService;
		this.thirdPartService = thirdPartService;
		this.templateDao = templateDao;
		this.documentTypeDAO = documentTypeDAO;
		this.accountDao = accountDao;
		this.configurationService = configurationService;
		this.analyticalBreakDownService = analyticalBreakDownService;
	}

	/**
	 * @param parentTemplateID the generic template (it gives the document type)
	 * @param parts the parts to build, null for those of the third part's entry template
	 */
	public AEBuilderParams build(String idDocument, FlatDocumentIndexes indexes, String buyerID, String thirdPartID, String parentTemplateID,
			List<TemplateAEPart> parts, OBUser user) {
		Template template = parentTemplateID == null ? null : templateDao.getByID(parentTemplateID);
		return build(idDocument, indexes, buyerID, thirdPartID, template == null ? null : template.getDocumentType(), parts);
	}

	public AEBuilderParams build(DocumentBean bean, OBUser user) {
		return build(bean.getId(), bean.getFlatDocumentIndexes(), bean.getBuyer() == null ? null : bean.getBuyer().getId(),
				bean.getThirdPart() == null ? null : bean.getThirdPart().getId(), bean.getDocumentType(), null);
	}

	private AEBuilderParams build(String idDocument, FlatDocumentIndexes indexes, String buyerID, String thirdPartID, String documentType,
			List<TemplateAEPart> parts) {
		AEBuilderParams params = new AEBuilderParams();
		params.idDocument = idDocument;
		params.documentType = documentType;
		params.indexes = indexes == null ? new FlatDocumentIndexes() : indexes;
		params.buyer = buyerID == null ? null : buyerService.getBuyerByID(buyerID);
		params.thirdPart = thirdPartID == null ? null : thirdPartService.getThirdPartById(thirdPartID);
		params.generalAccountingConfiguration = configurationService.getConfig(params.buyer);
		params.analyticalBreakdown = analyticalBreakDownService.getAnalyticalBreakDownByBuyer(buyerID);
		if (params.thirdPart != null && params.thirdPart.getCorporateNumber() != null) {
			params.thirdPartAccount = accountDao.getPersonalAccountByAccountNumber(params.thirdPart.getCorporateNumber(), buyerID, true);
		}
		params.parts = parts != null ? parts : templateParts(params.thirdPart, documentType);
		if (params.buyer != null && !params.buyer.getLedgers().isEmpty()) {
			DocumentType type = documentType == null ? null : documentTypeDAO.getByID(documentType);
			params.ledger = params.buyer.getLedgers().stream().filter(l -> type != null && Objects.equals(l.getLedgerType(), type.getLedgerTypeID()))
					.findFirst().orElse(params.buyer.getLedgers().get(0));
		}
		return params;
	}

	/** The parts of the third part's default entry template for the document type, or of its first one for it. */
	private static List<TemplateAEPart> templateParts(ThirdPart thirdPart, String documentType) {
		List<TemplateAccountEntry> templates = thirdPart == null ? List.of() : thirdPart.getTemplateAccountEntry().stream()
				.filter(t -> Objects.equals(t.getDocumentType(), documentType)).collect(Collectors.toList());
		TemplateAccountEntry chosen = templates.stream().filter(t -> Objects.equals(t.getId(), thirdPart.getDefaultAccountTemplate()))
				.findFirst().orElse(templates.isEmpty() ? null : templates.get(0));
		return chosen == null || chosen.getTemplateAEParts().isEmpty() ? List.of(new TemplateAEPart()) : chosen.getTemplateAEParts();
	}

	/**
	 * The entries of the document, one per part (none without a buyer). Their lines are labelled from the label format
	 * (see getLabelFromFormat) with INDEX the piece number and PART the part's label.
	 */
	public List<AccountEntry> generateAccountEntry(AEBuilderParams params) {
		List<AccountEntry> entries = new ArrayList<>();
		if (params.buyer == null) {
			return entries;
		}
		int decimals = params.generalAccountingConfiguration.getAmountDecimals();
		String pieceNumber = text(params, PIECE_NUMBER);
		Date date = date(text(params, DATE));
		for (int n = 0; n < params.parts.size(); n++) {
			TemplateAEPart part = params.parts.get(n);
			int unit = n + 1;
			IntPredicate units = params.parts.size() == 1 ? u -> true : u -> u == unit;
			List<DocumentIndexInfo> vats = values(params, VAT, units);
			BigDecimal vat = vats.stream().map(AccountEntryBuilderService::amount).reduce(BigDecimal.ZERO, BigDecimal::add);
			BigDecimal incl = sum(params, TOTAL_INCL_TAX, units);
			BigDecimal excl = sum(params, TOTAL_EXCL_TAX, units);
			if (excl == null) {
				excl = incl == null ? BigDecimal.ZERO : incl.subtract(vat);
			}
			if (incl == null) {
				incl = excl.add(vat);
			}

			AccountEntry entry = new AccountEntry();
			entry.setDocumentBeanId(params.idDocument);
			entry.setBuyerID(params.buyer.getId());
			entry.setThirdPartID(params.thirdPart == null ? null : params.thirdPart.getId());
			entry.setDocumentType(params.documentType);
			entry.setTemplateAEPartID(part.getId());
			entry.setLedger(params.ledger);
			entry.setEntryDate(date);
			entry.setFinancialPeriod(params.buyer.getFinancialPeriods().stream().filter(p -> date != null && p.contains(date)).findFirst().orElse(null));
			entry.setPieceNumber(pieceNumber);
			Map<String, Object> values = labelValues(params, params.ledger);
			values.put("INDEX", pieceNumber);
			values.put("PART", part.getLabel());
			String label = params.generalAccountingConfiguration.formatLabel(params.documentType, values);

			AccountEntryLine thirdPartLine = line(AccountEntryLine.LINE_TYPE.THIRDPART, null, label, incl.negate(), decimals);
			if (params.thirdPartAccount != null) {
				thirdPartLine.setAccountNumber(params.thirdPartAccount.getGenericAccountNumber());
				thirdPartLine.setPersonalAccountNumber(params.thirdPartAccount.getAccountNumber());
			} else if (params.thirdPart != null) {
				thirdPartLine.setPersonalAccountNumber(params.thirdPart.getCorporateNumber());
			}
			entry.getLines().add(thirdPartLine);
			AccountEntryLine general = line(AccountEntryLine.LINE_TYPE.GENERAL, part.getAccountNumber(), label, excl, decimals);
			autoApplyAnalyticalBreakdown(params, general);
			entry.getLines().add(general);
			for (DocumentIndexInfo vatInfo : vats) {
				AccountEntryLine vatLine = line(AccountEntryLine.LINE_TYPE.VAT, part.getVatAccountNumber(), label, amount(vatInfo), decimals);
				BigDecimal rate = sum(params, VAT_RATE, u -> u == vatInfo.getIdUnit());
				vatLine.setVatRate(rate == null ? 0 : rate.doubleValue());
				entry.getLines().add(vatLine);
			}
			entries.add(entry);
		}
		return entries;
	}

	/** A line booking the amount: a positive one on the debit side, a negative one on the credit side. */
	private static AccountEntryLine line(AccountEntryLine.LINE_TYPE type, String account, String label, BigDecimal amount, int decimals) {
		AccountEntryLine line = new AccountEntryLine();
		line.setType(type);
		line.setAccountNumber(account);
		line.setLabel(label);
		BigDecimal signed = amount.setScale(decimals, RoundingMode.HALF_UP);
		if (signed.signum() >= 0) {
			line.setDebit(signed.doubleValue());
		} else {
			line.setCredit(signed.negate().doubleValue());
		}
		return line;
	}

	/**
	 * The label of an entry line from the label format of the document type: the keys are the document's index ids
	 * (their values), THIRDPART, BUYER, LEDGER (code), LEDGER_NAME, DATE, PIECE_NUMBER and INDEX (the current index:
	 * its value, or for an article line the values of the line when includeArticle); a divided generation
	 * (idGenerationDivision above 0) adds START_PERIOD, END_PERIOD and DIVISION, and DISCOUNT tells the discount-rate
	 * generation.
	 */
	public String getLabelFromFormat(AEBuilderParams params, Ledger ledger, AIndexInfo currentIndex, boolean includeArticle,
			Date startPeriodDivision, Date endPeriodDivision, int idGenerationDivision, boolean isDiscountRateGeneration) {
		Map<String, Object> values = labelValues(params, ledger == null ? params.ledger : ledger);
		if (currentIndex instanceof DocumentIndexInfo) {
			values.put("INDEX", ((DocumentIndexInfo) currentIndex).getFormattedValue());
		} else if (currentIndex instanceof ArticleLineInfo && includeArticle) {
			values.put("INDEX", ((ArticleLineInfo) currentIndex).getDocumentIndexInfos().stream().map(DocumentIndexInfo::getFormattedValue)
					.filter(Objects::nonNull).collect(Collectors.joining(" ")));
		}
		if (idGenerationDivision > 0) {
			values.put("START_PERIOD", startPeriodDivision);
			values.put("END_PERIOD", endPeriodDivision);
			values.put("DIVISION", idGenerationDivision);
		}
		values.put("DISCOUNT", isDiscountRateGeneration);
		return params.generalAccountingConfiguration.formatLabel(params.documentType, values);
	}

	private static Map<String, Object> labelValues(AEBuilderParams params, Ledger ledger) {
		Map<String, Object> values = new HashMap<>();
		params.indexes.getIndexInfosFilter().forEach(i -> values.putIfAbsent(i.getId(), i.getFormattedValue()));
		values.put("THIRDPART", params.thirdPart == null ? null : params.thirdPart.getName());
		values.put("BUYER", params.buyer == null ? null : params.buyer.getName());
		values.put("LEDGER", ledger == null ? null : ledger.getCode());
		values.put("LEDGER_NAME", ledger == null ? null : ledger.getName());
		values.put("DATE", date(text(params, DATE)));
		values.put("PIECE_NUMBER", text(params, PIECE_NUMBER));
		return values;
	}

	/** Ventilates the line on the buyer's analytic plans that cover its account (see AAnalyticalBreakdown#autoApply). */
	public void autoApplyAnalyticalBreakdown(AEBuilderParams params, AccountEntryLine line) {
		if (params.analyticalBreakdown != null) {
			params.analyticalBreakdown.autoApply(line, params.generalAccountingConfiguration.getAmountDecimals());
		}
	}

	private static List<DocumentIndexInfo> values(AEBuilderParams params, String role, IntPredicate units) {
		AccountingTypeConfig typeConfig = params.generalAccountingConfiguration.getConfigFromDocType(params.documentType);
		String id = typeConfig == null ? role : typeConfig.getEntryIndexID(role);
		return params.indexes.getIndexInfosByID(id, false).stream().filter(i -> units.test(i.getIdUnit()) && !i.valueEmpty())
				.collect(Collectors.toList());
	}

	/** The sum of the role's values, or null when the document holds none. */
	private static BigDecimal sum(AEBuilderParams params, String role, IntPredicate units) {
		List<DocumentIndexInfo> values = values(params, role, units);
		return values.isEmpty() ? null : values.stream().map(AccountEntryBuilderService::amount).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	private static BigDecimal amount(DocumentIndexInfo info) {
		try {
			return new BigDecimal(DocIndexType.DECIMAL.format(info.getValue().getText().trim()));
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	private static String text(AEBuilderParams params, String role) {
		List<DocumentIndexInfo> values = values(params, role, u -> true);
		return values.isEmpty() ? null : values.get(0).getFormattedValue();
	}

	private static Date date(String text) {
		if (text == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(DateUtil.CAPTURE_FORMAT);
		format.setLenient(false);
		try {
			return format.parse(DocIndexType.DATE.format(text));
		} catch (ParseException e) {
			return null;
		}
	}
}
