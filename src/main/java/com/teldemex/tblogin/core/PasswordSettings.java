/*
 * Holds the password and login policy values as plain mutable fields with no validation.
 * PasswordSettingsChecker reads the minimums, and PasswordMgrResults reads them together with the
 * attempt limit and the history length to word its messages. isTimeoutActive derives its answer
 * from loginTimeout.
 */
package com.teldemex.tblogin.core;

import java.util.Locale;

/*
 * Diese Klasse kapselt die Einstellungen für das Passwort.
 */
public class PasswordSettings {
    private Locale sprache;
    /**
     * Minimum password length; zero or below turns the length check off.
     */
    private int minLength;
    /**
     * Like minLength, each minimum count here disables its check when zero or below, because the
     * checker returns true before counting.
     */
    private int minLowerCase;
    private int minUpperCase;
    private int minSpecialCharacters;
    private int minDigits;
    private int anzahlTage;
    /**
     * Allowed failed logins. A positive value makes the invalid-password message report the
     * remaining attempts; zero or below drops the count.
     */
    private int maxVersuche;
    /**
     * History cycle length, shown as the argument of the history message.
     */
    private int zyklusLaenge;
    /**
     * Zero or below means no login timeout; see isTimeoutActive.
     */
    private int loginTimeout;
    private boolean loginHistAktiv; // soll die Login History gefuellt werden?

    public Locale getSprache() {
        return sprache;
    }

    public void setSprache(Locale sprache) {
        this.sprache = sprache;
    }

    public int getAnzahlTage() {
        return anzahlTage;
    }

    public void setAnzahlTage(int anzahlTage) {
        this.anzahlTage = anzahlTage;
    }

    public int getMaxVersuche() {
        return maxVersuche;
    }

    public void setMaxVersuche(int maxVersuche) {
        this.maxVersuche = maxVersuche;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMinLowerCase() {
        return minLowerCase;
    }

    public void setMinLowerCase(int minLowerCase) {
        this.minLowerCase = minLowerCase;
    }

    public int getMinUpperCase() {
        return minUpperCase;
    }

    public void setMinUpperCase(int minUpperCase) {
        this.minUpperCase = minUpperCase;
    }

    public int getMinDigits() {
        return minDigits;
    }

    public void setMinDigits(int minDigits) {
        this.minDigits = minDigits;
    }

    public int getZyklusLaenge() {
        return zyklusLaenge;
    }

    public void setZyklusLaenge(int zyklusLaenge) {
        this.zyklusLaenge = zyklusLaenge;
    }

    public int getMinSpecialCharacters() {
        return minSpecialCharacters;
    }

    public void setMinSpecialCharacters(int minSpecialCharacters) {
        this.minSpecialCharacters = minSpecialCharacters;
    }

    /**
     * @param loginTimeout
     *            The loginTimeout to set.
     */
    public void setLoginTimeout(int loginTimeout) {
        this.loginTimeout = loginTimeout;
    }

    /**
     * @return Returns the loginTimeout.
     */
    public int getLoginTimeout() {
        return loginTimeout;
    }

    /**
     * ist der timeout aktiviert
     */
    public boolean isTimeoutActive() {
        // Any positive value activates the timeout; 0 or -1 leaves it off.
        return loginTimeout > 0;
    }

    /**
     * @param loginHistAktiv
     *            true, wenn login bei Anmeldung in History eingetragen wird
     */
    public void setLoginHistAktiv(boolean loginHistAktiv) {
        this.loginHistAktiv = loginHistAktiv;
    }

    /**
     * @return true, wenn die Login History gefuellt werden soll
     */
    public boolean isLoginHistAktiv() {
        return loginHistAktiv;
    }

}
