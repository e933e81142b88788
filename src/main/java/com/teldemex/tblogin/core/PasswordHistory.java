/*
 * Holds one password-history row: the user key, the stored password value, the creation time and a
 * verified flag. PasswordHistoryDAO lists these per user and inserts or deletes single rows.
 * Setters store values as given.
 */
package com.teldemex.tblogin.core;

import java.util.Date;

public class PasswordHistory {
	private int benutzerFK;
	private String kennwort;
	private Date erfDatumZeit;
	private boolean fkGeprueftJn;
	
	public PasswordHistory() {
		super();
	}
	
	public int getBenutzerFK() {
		return benutzerFK;
	}
	public void setBenutzerFK(int benutzerFK) {
		this.benutzerFK = benutzerFK;
	}
	public String getKennwort() {
		return kennwort;
	}
	public void setKennwort(String kennwort) {
		this.kennwort = kennwort;
	}
	public Date getErfDatumZeit() {
		return erfDatumZeit;
	}
	public void setErfDatumZeit(Date erfDatumZeit) {
		this.erfDatumZeit = erfDatumZeit;
	}

	public boolean isFkGeprueftJn() {
		return fkGeprueftJn;
	}

	public void setFkGeprueftJn(boolean geprueftJn) {
		this.fkGeprueftJn = geprueftJn;
	}
}
