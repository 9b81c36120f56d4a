package com.drarotro.easycapture.core.model.output.dms;

import java.util.ArrayList;
import java.util.List;

import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

/**
 * The connection to the DMS (one stored document) and the binds between DMS types and capture document types.
 * Auto-scan (the periodic absorption of the DMS input folders) is on unless turned off.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSConfig {

	@MongoId
	@MongoObjectId
	private String id;
	private String protocol;
	private String address;
	private String port;
	private DMSConnectionType dmsConnectionType;
	private String apiKey;
	private String login;
	private String password;
	private boolean autoScan = true;
	private List<DMSTypeBind> dmsTypes = new ArrayList<>();

	public DMSConfig() {
	}

	/** Adds the bind, or replaces the one of the same DMS type. */
	public void addDmsType(DMSTypeBind bind) {
		if (bind == null) {
			return;
		}
		getDmsTypes().removeIf(b -> b != null && b.getIdType() != null && b.getIdType().equals(bind.getIdType()));
		dmsTypes.add(bind);
	}

	/** The bind of this capture document type, or null. */
	public DMSTypeBind getDmsTypeByType(String documentType) {
		if (documentType == null) {
			return null;
		}
		return getDmsTypes().stream().filter(b -> b != null && documentType.equals(b.getDocType())).findFirst().orElse(null);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public DMSConnectionType getDmsConnectionType() {
		return dmsConnectionType;
	}

	public void setDmsConnectionType(DMSConnectionType dmsConnectionType) {
		this.dmsConnectionType = dmsConnectionType;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean getAutoScan() {
		return autoScan;
	}

	public void setAutoScan(boolean autoScan) {
		this.autoScan = autoScan;
	}

	/** Never null. */
	public List<DMSTypeBind> getDmsTypes() {
		if (dmsTypes == null) {
			dmsTypes = new ArrayList<>();
		}
		return dmsTypes;
	}

	public void setDmsTypes(List<DMSTypeBind> dmsTypes) {
		this.dmsTypes = dmsTypes;
	}
}
