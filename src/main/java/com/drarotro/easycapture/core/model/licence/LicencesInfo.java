package com.drarotro.easycapture.core.model.licence;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The stored licence state (one document): the machine it belongs to, the installed licences, and
 * the count of documents taken in since the last yearly reset, which falls on each anniversary of
 * birthDate.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicencesInfo {

	@MongoId
	@MongoObjectId
	private String id;
	private String uidComputer;
	private List<LicenceInfo> licences = new ArrayList<>();
	private int nbDocuments;
	private Date birthDate;
	private Date lastCountDownReset;

	public LicencesInfo() {
	}

	/** Valid only when it holds licences and every one of them is valid. */
	public boolean checkIsValid() {
		return !licences.isEmpty() && licences.stream().allMatch(LicenceInfo::checkIsValid);
	}

	/** Clients allowed at once by the valid licences (0 when none is). */
	@JsonIgnore
	public int getNbMaxClient() {
		return checkIsValid() ? licences.stream().mapToInt(LicenceInfo::getNbMaxClient).sum() : 0;
	}

	/** Documents allowed per licence year by the valid licences (0 when none is). */
	@JsonIgnore
	public int getNbMaxDocument() {
		return checkIsValid() ? licences.stream().mapToInt(LicenceInfo::getNbMaxDocument).sum() : 0;
	}

	/**
	 * Sets the document count back to 0 once per licence year: when the last anniversary of
	 * birthDate (today included) is later than the last reset and at least a year after birthDate.
	 *
	 * @return true when the count was reset (the caller then saves this state)
	 */
	public boolean resetFinalCountDown() {
		if (birthDate == null) {
			return false;
		}
		ZoneId zone = ZoneId.systemDefault();
		LocalDate birth = birthDate.toInstant().atZone(zone).toLocalDate();
		LocalDate today = LocalDate.now(zone);
		LocalDate anniversary = birth.withYear(today.getYear());
		if (anniversary.isAfter(today)) {
			anniversary = anniversary.minusYears(1);
		}
		LocalDate lastReset = lastCountDownReset == null ? birth : lastCountDownReset.toInstant().atZone(zone).toLocalDate();
		if (!anniversary.isAfter(birth) || !anniversary.isAfter(lastReset)) {
			return false;
		}
		nbDocuments = 0;
		lastCountDownReset = new Date();
		return true;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUidComputer() {
		return uidComputer;
	}

	public void setUidComputer(String uidComputer) {
		this.uidComputer = uidComputer;
	}

	public List<LicenceInfo> getLicences() {
		return licences;
	}

	public void setLicences(List<LicenceInfo> licences) {
		this.licences = licences == null ? new ArrayList<>() : new ArrayList<>(licences);
	}

	public int getNbDocuments() {
		return nbDocuments;
	}

	public void setNbDocuments(int nbDocuments) {
		this.nbDocuments = nbDocuments;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public Date getLastCountDownReset() {
		return lastCountDownReset;
	}

	public void setLastCountDownReset(Date lastCountDownReset) {
		this.lastCountDownReset = lastCountDownReset;
	}
}
