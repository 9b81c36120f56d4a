package com.drarotro.easycapture.core.business.flatDetections.index;

import com.drarotro.easycapture.core.business.flatDetections.DetectionUnitSource;
import com.drarotro.easycapture.core.business.flatDetections.IndexInfoSource;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * The value of one index: the text found (value), the label found next to it (marker, may be
 * null), where it comes from, and the text the capture proposed before the user changed it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentIndexInfo extends AIndexInfo {

	private DocIndexType docIndexType;
	private IndexInfoSource source = IndexInfoSource.NONE;
	private DetectionUnitSource marker;
	private DetectionUnitSource value = new DetectionUnitSource();
	private String textProposition;

	public DocumentIndexInfo() {
	}

	/** A null value is replaced by an empty one, so the value is never null. */
	public DocumentIndexInfo(String id, String name, DocIndexType docIndexType, int numPage, IndexInfoSource source,
							 DetectionUnitSource marker, DetectionUnitSource value) {
		super(id, name, numPage);
		this.docIndexType = docIndexType;
		this.source = source;
		this.marker = marker;
		setValue(value);
	}

	/** An independent copy of another index. */
	public DocumentIndexInfo(DocumentIndexInfo other) {
		super(other);
		this.docIndexType = other.docIndexType;
		this.source = other.source;
		this.marker = other.marker == null ? null : new DetectionUnitSource(other.marker);
		this.value = other.value == null ? null : new DetectionUnitSource(other.value);
		this.textProposition = other.textProposition;
	}

	public DocumentIndexInfo cloneIndex() {
		return new DocumentIndexInfo(this);
	}

	/** True when no text was found (null, empty or blank). */
	public boolean valueEmpty() {
		return value == null || value.getText() == null || value.getText().trim().isEmpty();
	}

	@JsonIgnore
	public boolean isDeduced() {
		return source == IndexInfoSource.DEDUCED;
	}

	/** The same index with the same text, whatever its unit or position. */
	public boolean isSameIndex(DocumentIndexInfo other) {
		return other != null && Objects.equals(getId(), other.getId()) && Objects.equals(textOf(value), textOf(other.value));
	}

	/** The text in the form of its type; null when there is no text. */
	@JsonIgnore
	public String getFormattedValue() {
		String text = textOf(value);
		return docIndexType == null ? text : docIndexType.format(text);
	}

	@Override
	public void formatIndexInfo() {
		if (value != null && value.getText() != null) {
			value.setText(getFormattedValue());
		}
	}

	@Override
	public void trimValues() {
		if (value != null && value.getText() != null) {
			value.setText(value.getText().trim());
		}
	}

	/** Keeps the text the capture found as the proposition shown next to the value. */
	public void fillTextPropositionByCapture() {
		textProposition = textOf(value);
	}

	private static String textOf(DetectionUnitSource unit) {
		return unit == null ? null : unit.getText();
	}

	public DocIndexType getDocIndexType() {
		return docIndexType;
	}

	public void setDocIndexType(DocIndexType docIndexType) {
		this.docIndexType = docIndexType;
	}

	public IndexInfoSource getSource() {
		return source;
	}

	public void setSource(IndexInfoSource source) {
		this.source = source;
	}

	public DetectionUnitSource getMarker() {
		return marker;
	}

	public void setMarker(DetectionUnitSource marker) {
		this.marker = marker;
	}

	public DetectionUnitSource getValue() {
		return value;
	}

	public void setValue(DetectionUnitSource value) {
		this.value = value == null ? new DetectionUnitSource() : value;
	}

	public String getTextProposition() {
		return textProposition;
	}

	public void setTextProposition(String textProposition) {
		this.textProposition = textProposition;
	}
}
