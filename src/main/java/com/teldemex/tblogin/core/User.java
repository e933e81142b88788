package com.teldemex.tblogin.core;

import java.util.Date;

/*
 * Diese Klasse beinhaltet die Parameter für den Benutzer.
 */
public class User {

	/**
	 * Plain data holder. Login results copy loginName, benutzerName, kennwort, sprache and roles
	 * from it, and use instNr when no client id is given.
	 */
	private int benutzerNr;
	private String benutzerTyp;
	
	private int orgUnitId;
	private String loginAlias;
	private String histKz;

	private String loginName;

	private String benutzerName;
	private String kennwort;
	private boolean gesperrt;

	/**
	 * Subtracted from PasswordSettings.getMaxVersuche to report the remaining attempts.
	 */
	private int fehlVersuche;

	private Date gueltigAb;
	private String sprache;
	/**
	 * Held as one string and passed on unchanged. UserDAO.createUser takes roles as an array
	 * instead.
	 */
	private String roles;
	private Object fkLfdNr;
	private String instNr;
	private String userHash;
	private String lockTimeStamp;

	/**
	 * @return Returns the benutzerName.
	 */
	public String getBenutzerName() {
		return benutzerName;
	}

	/**
	 * @param benutzerName
	 *            The benutzerName to set.
	 */
	public void setBenutzerName(String benutzerName) {
		this.benutzerName = benutzerName;
	}

	/**
	 * @return Returns the benutzerNr.
	 */
	public int getBenutzerNr() {
		return benutzerNr;
	}

	/**
	 * @param benutzerNr
	 *            The benutzerNr to set.
	 */
	public void setBenutzerNr(int benutzerNr) {
		this.benutzerNr = benutzerNr;
	}

	/**
	 * @return Returns the fehlVersuche.
	 */
	public int getFehlVersuche() {
		return fehlVersuche;
	}

	/**
	 * @param fehlVersuche
	 *            The value to set.
	 */
	public void setFehlVersuche(int fehlVersuche) {
		this.fehlVersuche = fehlVersuche;
	}

	/**
	 * @return Returns the gesperrt.
	 */
	public boolean isGesperrt() {
		return gesperrt;
	}

	/**
	 * @param gesperrt
	 *            The gesperrt to set.
	 */
	public void setGesperrt(boolean gesperrt) {
		this.gesperrt = gesperrt;
	}

	/**
	 * @return Returns the kennwort - das passwort in der DB.
	 */
	public String getKennwort() {
		// Passed to the login result as its encPass value.
		return kennwort;
	}

	/**
	 * @param kennwort
	 *            The kennwort to set.
	 */
	public void setKennwort(String kennwort) {
		this.kennwort = kennwort;
	}

	/**
	 * @return Returns the loginName.
	 */
	public String getLoginName() {
		return loginName;
	}

	/**
	 * @param loginName
	 *            The loginName to set.
	 */
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * @return Returns gueltigAb.
	 */
	public Date getGueltigAb() {
		// Returns the stored Date itself, so a caller changing it changes this user.
		return gueltigAb;
	}

	/**
	 * @param gueltigAb
	 *            The gueltigAb to set.
	 */
	public void setGueltigAb(Date gueltigAb) {
		// Keeps the given Date itself, not a copy.
		this.gueltigAb = gueltigAb;
	}

	/**
	 * @return Returns the sprache.
	 */
	public String getSprache() {
		return sprache;
	}

	/**
	 * @param sprache
	 *            The sprache to set.
	 */
	public void setSprache(String sprache) {
		this.sprache = sprache;
	}

	/**
	 * @return Returns the roles.
	 */
	public String getRoles() {
		return roles;
	}

	/**
	 * @param roles
	 *            The roles to set.
	 */
	public void setRoles(String roles) {
		this.roles = roles;
	}

	/**
	 * @return Returns the fkLfdNr.
	 */
	public Object getFkLfdNr() {
		return fkLfdNr;
	}

	/**
	 * @param fkLfdNr
	 *            The fkLfdNr to set.
	 */
	public void setFkLfdNr(Object fkLfdNr) {
		this.fkLfdNr = fkLfdNr;
	}

	/**
	 * @return Returns the benutzerTyp.
	 */
	public String getBenutzerTyp() {
		return benutzerTyp;
	}

	/**
	 * @param benutzerTyp
	 *            The benutzerTyp to set.
	 */
	public void setBenutzerTyp(String benutzerTyp) {
		this.benutzerTyp = benutzerTyp;
	}

	public int getOrgUnitId() {
		return orgUnitId;
	}

	public void setOrgUnitId(int orgUnitId) {
		this.orgUnitId = orgUnitId;
	}

	public String getLoginAlias() {
		return loginAlias;
	}

	public void setLoginAlias(String loginAlias) {
		this.loginAlias = loginAlias;
	}

	public String getHistKz() {
		return histKz;
	}

	public void setHistKz(String histKz) {
		this.histKz = histKz;
	}

	/**
	 * @param instNr
	 *            neuer intern Nr Wert.
	 */
	public void setInstNr(String instNr) {
		this.instNr = instNr;
	}

	/**
	 * @return den internen Nummer Wert fuer den user.
	 */
	public String getInstNr() {
		// Used as the client id of the login result when the request supplies none.
		return instNr;
	}

	/**
	 * @param lockTimeStamp
	 *            The lockTimeStamp to set.
	 */
	public void setLockTimeStamp(String lockTimeStamp) {
		this.lockTimeStamp = lockTimeStamp;
	}

	/**
	 * @return Returns the lockTimeStamp.
	 */
	public String getLockTimeStamp() {
		return lockTimeStamp;
	}

	/**
	 * @param userHash
	 *            The userHash to set.
	 */
	public void setUserHash(String userHash) {
		this.userHash = userHash;
	}

	/**
	 * @return Returns the userHash.
	 */
	public String getUserHash() {
		return userHash;
	}

}
