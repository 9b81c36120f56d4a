package com.drarotro.easycapture.core.accounting.entries;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * An accounting entry generated from a document: balanced debit and credit lines written in a ledger and a financial
 * period.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountEntry {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@MongoId
	@MongoObjectId
	private String id;
	private String documentBeanId;
	private String buyerID;
	private String thirdPartID;
	private String documentType;
	/** Part of the third party's entry template this entry was generated from. */
	private String templateAEPartID;
	/** Shared by the entries saved by one validation of the document. */
	private String uniqueValidationID;
	private FinancialPeriod financialPeriod;
	private Ledger ledger;
	private Date entryDate;
	private String pieceNumber;
	private List<AccountEntryLine> lines = new ArrayList<>();
	/** Selected to be written by the export of its bundle. */
	private boolean export = true;
	private boolean exported;
	/** {@link #computeChecksum()} of the entry as it was last saved; null for an entry never saved. */
	private String checksum;

	public AccountEntry() {
	}

	/** Deep copy: lines, ventilations, period and ledger are copies too. */
	public AccountEntry(AccountEntry other) {
		try {
			MAPPER.readerForUpdating(this).readValue(MAPPER.writeValueAsBytes(other));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Drops the empty lines (no account, no amount). */
	public void cleanEntries() {
		lines.removeIf(l -> l == null || l.isEmpty());
	}

	private BigDecimal total(ToDoubleFunction<AccountEntryLine> side, int decimals) {
		return lines.stream().map(l -> BigDecimal.valueOf(side.applyAsDouble(l))).reduce(BigDecimal.ZERO, BigDecimal::add)
				.setScale(decimals, RoundingMode.HALF_UP);
	}

	/** Total debit equals total credit, both rounded to the given decimals. */
	public boolean isBalanced(int decimals) {
		return total(AccountEntryLine::getDebit, decimals).compareTo(total(AccountEntryLine::getCredit, decimals)) == 0;
	}

	/**
	 * An entry is valid when it has a ledger and a financial period holding its date, a non-zero balanced total
	 * (at the configuration's decimals), an account and no negative amount on every non-empty line, and lines that
	 * satisfy the analytical breakdown (when one is given).
	 */
	public boolean isValid(GeneralAccountingConfiguration conf, AAnalyticalBreakdown breakdown) {
		int decimals = conf == null ? GeneralAccountingConfiguration.DEFAULT_AMOUNT_DECIMALS : conf.getAmountDecimals();
		if (ledger == null || financialPeriod == null || (entryDate != null && !financialPeriod.contains(entryDate))) {
			return false;
		}
		for (AccountEntryLine line : lines) {
			if (line.isEmpty()) {
				continue;
			}
			if (line.getAccountNumber() == null || line.getAccountNumber().isBlank() || line.getDebit() < 0 || line.getCredit() < 0
					|| (breakdown != null && !breakdown.isLineValid(line, decimals))) {
				return false;
			}
		}
		return total(AccountEntryLine::getDebit, decimals).signum() > 0 && isBalanced(decimals);
	}

	/** SHA-256 (hex) of what the user can change: period, ledger, date, piece number and lines. */
	public String computeChecksum() {
		try {
			byte[] content = MAPPER.writer().with(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
					.writeValueAsBytes(Arrays.asList(financialPeriod, ledger, entryDate, pieceNumber, lines));
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** True when the entry differs from its checksum, or has none. */
	public boolean hasChecksumModification() {
		return checksum == null || !checksum.equals(computeChecksum());
	}

	/** Books the VAT lines on the VAT account of the template part (nothing changes without one). */
	public void setVatAccountFromTemplateAccountEntries(TemplateAEPart part) {
		if (part == null || part.getVatAccountNumber() == null || part.getVatAccountNumber().isBlank()) {
			return;
		}
		lines.stream().filter(l -> l.getType() == AccountEntryLine.LINE_TYPE.VAT)
				.forEach(l -> l.setAccountNumber(part.getVatAccountNumber()));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDocumentBeanId() {
		return documentBeanId;
	}

	public void setDocumentBeanId(String documentBeanId) {
		this.documentBeanId = documentBeanId;
	}

	public String getBuyerID() {
		return buyerID;
	}

	public void setBuyerID(String buyerID) {
		this.buyerID = buyerID;
	}

	public String getThirdPartID() {
		return thirdPartID;
	}

	public void setThirdPartID(String thirdPartID) {
		this.thirdPartID = thirdPartID;
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public String getTemplateAEPartID() {
		return templateAEPartID;
	}

	public void setTemplateAEPartID(String templateAEPartID) {
		this.templateAEPartID = templateAEPartID;
	}

	public String getUniqueValidationID() {
		return uniqueValidationID;
	}

	public void setUniqueValidationID(String uniqueValidationID) {
		this.uniqueValidationID = uniqueValidationID;
	}

	public FinancialPeriod getFinancialPeriod() {
		return financialPeriod;
	}

	public void setFinancialPeriod(FinancialPeriod financialPeriod) {
		this.financialPeriod = financialPeriod;
	}

	public Ledger getLedger() {
		return ledger;
	}

	public void setLedger(Ledger ledger) {
		this.ledger = ledger;
	}

	public Date getEntryDate() {
		return entryDate;
	}

	public void setEntryDate(Date entryDate) {
		this.entryDate = entryDate;
	}

	public String getPieceNumber() {
		return pieceNumber;
	}

	public void setPieceNumber(String pieceNumber) {
		this.pieceNumber = pieceNumber;
	}

	public List<AccountEntryLine> getLines() {
		return lines;
	}

	public void setLines(List<AccountEntryLine> lines) {
		this.lines = lines == null ? new ArrayList<>() : lines;
	}

	public boolean isExport() {
		return export;
	}

	public void setExport(boolean export) {
		this.export = export;
	}

	public boolean isExported() {
		return exported;
	}

	public void setExported(boolean exported) {
		this.exported = exported;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
}
