package com.drarotro.easycapture.core.model.part;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.model.part.keyword.ThirdPartKeyword;
import com.drarotro.easycapture.core.model.part.value.AValueInfo;
import com.drarotro.easycapture.core.model.part.value.KeywordValueInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A third part (supplier, customer...) of a buyer: its values (one per index of the third-part template, the
 * keywords among them), whether it is shared with other buyers, and its accounting entry templates.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThirdPart extends AThirdPart {

	private String buyerID;
	private String thirdPartTypeID;
	private String corporateNumber;
	private boolean shared;
	private boolean applyDiscountRate;
	private List<AValueInfo> values = new ArrayList<>();
	private List<TemplateAccountEntry> templateAccountEntry = new ArrayList<>();
	private String defaultAccountTemplate;

	public ThirdPart() {
	}

	public ThirdPart(String thirdPartTypeID) {
		this.thirdPartTypeID = thirdPartTypeID;
	}

	/** True when the part holds no data: no name and no value that holds something. */
	public boolean knowIfEmpty() {
		return (getName() == null || getName().trim().isEmpty()) && getValues().stream().allMatch(v -> v == null || v.isEmpty());
	}

	/** The value of this index, or null. */
	public AValueInfo getValueInfo(String indexId) {
		if (indexId == null) {
			return null;
		}
		return getValues().stream().filter(v -> v != null && indexId.equals(v.getId())).findFirst().orElse(null);
	}

	/** Merges the values in: each replaces the value of the same index, or is added. */
	public void updateValues(List<AValueInfo> newValues) {
		if (newValues == null) {
			return;
		}
		for (AValueInfo value : newValues) {
			if (value != null) {
				getValues().removeIf(v -> v == null || Objects.equals(v.getId(), value.getId()));
				values.add(value);
			}
		}
	}

	/** The keywords of the keyword values, each marked as belonging to this part. */
	@JsonIgnore
	public List<ThirdPartKeyword> getKeywords() {
		List<ThirdPartKeyword> keywords = getValues().stream()
				.filter(v -> v instanceof KeywordValueInfo && !v.isEmpty())
				.flatMap(v -> ((KeywordValueInfo) v).getValue().stream())
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		keywords.forEach(k -> k.setThirdPartID(getId()));
		return keywords;
	}

	/** Drops the entry templates that are not in this list (matched by id). */
	public void keepTemplateAccountEntry(List<TemplateAccountEntry> kept) {
		if (kept != null) {
			getTemplateAccountEntry().removeIf(t -> kept.stream().noneMatch(k -> sameEntry(t, k)));
		}
	}

	/** Adds the entry templates of this list that are not there yet (matched by id). */
	public void addMissingTemplateAccountEntry(List<TemplateAccountEntry> entries) {
		if (entries != null) {
			entries.stream().filter(e -> e != null && getTemplateAccountEntry().stream().noneMatch(t -> sameEntry(t, e))).forEach(templateAccountEntry::add);
		}
	}

	/** Replaces the entry template of the same id, or adds it. */
	public void replaceOrAddTemplateAccountEntry(TemplateAccountEntry entry) {
		if (entry != null) {
			getTemplateAccountEntry().removeIf(t -> sameEntry(t, entry));
			templateAccountEntry.add(entry);
		}
	}

	private static boolean sameEntry(TemplateAccountEntry a, TemplateAccountEntry b) {
		return a == b || (a != null && b != null && a.getId() != null && a.getId().equals(b.getId()));
	}

	public String getBuyerID() {
		return buyerID;
	}

	public void setBuyerID(String buyerID) {
		this.buyerID = buyerID;
	}

	public String getThirdPartTypeID() {
		return thirdPartTypeID;
	}

	public void setThirdPartTypeID(String thirdPartTypeID) {
		this.thirdPartTypeID = thirdPartTypeID;
	}

	public String getCorporateNumber() {
		return corporateNumber;
	}

	public void setCorporateNumber(String corporateNumber) {
		this.corporateNumber = corporateNumber;
	}

	public boolean getShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean getApplyDiscountRate() {
		return applyDiscountRate;
	}

	public void setApplyDiscountRate(boolean applyDiscountRate) {
		this.applyDiscountRate = applyDiscountRate;
	}

	/** Never null. */
	public List<AValueInfo> getValues() {
		if (values == null) {
			values = new ArrayList<>();
		}
		return values;
	}

	public void setValues(List<AValueInfo> values) {
		this.values = values;
	}

	/** Never null. */
	public List<TemplateAccountEntry> getTemplateAccountEntry() {
		if (templateAccountEntry == null) {
			templateAccountEntry = new ArrayList<>();
		}
		return templateAccountEntry;
	}

	public void setTemplateAccountEntry(List<TemplateAccountEntry> templateAccountEntry) {
		this.templateAccountEntry = templateAccountEntry;
	}

	/** The id of the default entry template. */
	public String getDefaultAccountTemplate() {
		return defaultAccountTemplate;
	}

	/** Sets the default entry template (the "defaultAccountTemplate" property). */
	@JsonProperty("defaultAccountTemplate")
	public void setDefaultTemplate(String defaultAccountTemplate) {
		this.defaultAccountTemplate = defaultAccountTemplate;
	}
}
