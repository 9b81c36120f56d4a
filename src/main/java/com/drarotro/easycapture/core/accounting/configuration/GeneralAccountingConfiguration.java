package com.drarotro.easycapture.core.accounting.configuration;

import com.drarotro.easycapture.core.model.part.Buyer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The accounting settings of the application, copied into each buyer that follows them. A new instance holds the
 * default configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneralAccountingConfiguration {

	public static final int DEFAULT_AMOUNT_DECIMALS = 2;
	/** Third-party name followed by the value of the current index. */
	public static final String DEFAULT_LABEL_FORMAT = "{THIRDPART} {INDEX}";
	private static final Pattern LABEL_KEY = Pattern.compile("\\{([^{}:]+)(?::([^{}]*))?}");

	@MongoId
	@MongoObjectId
	private String id;
	/** Generate the discount-rate (early payment) entries. */
	private boolean applyDiscountRate;
	/** Decimals amounts are compared and split at. */
	private int amountDecimals = DEFAULT_AMOUNT_DECIMALS;
	/**
	 * Label of the generated entries: text where {KEY} is replaced by the value the entry builder gives for KEY
	 * (e.g. THIRDPART, INDEX) and {KEY:pattern} formats a date or number value with that pattern.
	 */
	private String labelFormat = DEFAULT_LABEL_FORMAT;
	private List<AccountingTypeConfig> accountingTypeConfigs = new ArrayList<>();

	/** The settings of the document type, or null. */
	public AccountingTypeConfig getConfigFromDocType(String documentTypeId) {
		return accountingTypeConfigs.stream().filter(c -> c != null && Objects.equals(c.getDocumentType(), documentTypeId))
				.findFirst().orElse(null);
	}

	/** True when the buyer follows this configuration: it holds none of its own, or one with the same settings. */
	public boolean equalsWithBuyerConfig(Buyer buyer) {
		if (buyer == null) {
			return false;
		}
		GeneralAccountingConfiguration own = buyer.getAccountingConfiguration();
		return own == null || (applyDiscountRate == own.applyDiscountRate && amountDecimals == own.amountDecimals
				&& Objects.equals(labelFormat, own.labelFormat) && Objects.equals(accountingTypeConfigs, own.accountingTypeConfigs));
	}

	/**
	 * Builds an entry label from the format of the document type (or the general one when the type has none): keys
	 * without a value become empty, runs of blanks become one space and the result is trimmed.
	 */
	public String formatLabel(String documentTypeId, Map<String, ?> values) {
		AccountingTypeConfig typeConfig = getConfigFromDocType(documentTypeId);
		String format = typeConfig != null && typeConfig.getLabelFormat() != null && !typeConfig.getLabelFormat().isEmpty()
				? typeConfig.getLabelFormat() : labelFormat;
		if (format == null) {
			return "";
		}
		Matcher matcher = LABEL_KEY.matcher(format);
		StringBuilder label = new StringBuilder();
		while (matcher.find()) {
			Object value = values == null ? null : values.get(matcher.group(1));
			String pattern = matcher.group(2);
			String text;
			if (value == null) {
				text = "";
			} else if (pattern != null && value instanceof Date) {
				text = new SimpleDateFormat(pattern).format(value);
			} else if (pattern != null && value instanceof Number) {
				text = new DecimalFormat(pattern).format(value);
			} else {
				text = value.toString();
			}
			matcher.appendReplacement(label, Matcher.quoteReplacement(text));
		}
		matcher.appendTail(label);
		return label.toString().replaceAll("\\s+", " ").trim();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean getApplyDiscountRate() {
		return applyDiscountRate;
	}

	public void setApplyDiscountRate(boolean applyDiscountRate) {
		this.applyDiscountRate = applyDiscountRate;
	}

	public int getAmountDecimals() {
		return amountDecimals;
	}

	public void setAmountDecimals(int amountDecimals) {
		this.amountDecimals = amountDecimals;
	}

	public String getLabelFormat() {
		return labelFormat;
	}

	public void setLabelFormat(String labelFormat) {
		this.labelFormat = labelFormat;
	}

	public List<AccountingTypeConfig> getAccountingTypeConfigs() {
		return accountingTypeConfigs;
	}

	public void setAccountingTypeConfigs(List<AccountingTypeConfig> accountingTypeConfigs) {
		this.accountingTypeConfigs = accountingTypeConfigs == null ? new ArrayList<>() : accountingTypeConfigs;
	}
}
