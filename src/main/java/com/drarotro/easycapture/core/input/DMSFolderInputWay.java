package com.drarotro.easycapture.core.input;

import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Documents put in a DMS folder; the path is the folder's DMS id. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSFolderInputWay extends InputWay {

	private DMSFolder dmsFolder;

	public DMSFolderInputWay() {
	}

	public DMSFolderInputWay(DMSFolder dmsFolder) {
		this.dmsFolder = dmsFolder;
	}

	/** The DMS id of the folder, else the path given. */
	@Override
	public String getPath() {
		return dmsFolder != null && dmsFolder.getIDDMS() != null ? dmsFolder.getIDDMS() : super.getPath();
	}

	public DMSFolder getDmsFolder() {
		return dmsFolder;
	}

	public void setDmsFolder(DMSFolder dmsFolder) {
		this.dmsFolder = dmsFolder;
	}
}
