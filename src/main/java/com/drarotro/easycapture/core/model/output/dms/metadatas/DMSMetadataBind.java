package com.drarotro.easycapture.core.model.output.dms.metadatas;

import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A DMS metadata field and the capture field that fills it (a fixed field name, a buyer additional information id,
 * or an index id, possibly with "_n" or "_MULTI").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSMetadataBind {

	private String idDMSMetadata;
	private String nameDMSMetadata;
	private String idCaptureField;
	private boolean mandatory;
	private DocIndexType docIndexType;

	public DMSMetadataBind() {
	}

	public String getIdDMSMetadata() {
		return idDMSMetadata;
	}

	public void setIdDMSMetadata(String idDMSMetadata) {
		this.idDMSMetadata = idDMSMetadata;
	}

	public String getNameDMSMetadata() {
		return nameDMSMetadata;
	}

	public void setNameDMSMetadata(String nameDMSMetadata) {
		this.nameDMSMetadata = nameDMSMetadata;
	}

	public String getIdCaptureField() {
		return idCaptureField;
	}

	public void setIdCaptureField(String idCaptureField) {
		this.idCaptureField = idCaptureField;
	}

	public boolean getMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public DocIndexType getDocIndexType() {
		return docIndexType;
	}

	public void setDocIndexType(DocIndexType docIndexType) {
		this.docIndexType = docIndexType;
	}
}
