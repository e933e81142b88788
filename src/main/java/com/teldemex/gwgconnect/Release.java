/*
 * Holds the database release next to the application release taken from the release resource
 * bundle, and classifies the database release by string comparison. The constructor normalizes its
 * input: a value judged a test release is replaced by the dev.db.release property, and any other
 * value must unwrap to exactly six characters.
 */
package com.teldemex.gwgconnect;

import com.teldemex.tbutils.res.Resources;

import java.util.ResourceBundle;

/** Info about the installed database release compared to the application release.
 */
public class Release {

    /**
     * The bundle and its keys are read at class initialization, so a missing bundle or key makes
     * loading this class fail.
     */
    private static ResourceBundle res = ResourceBundle.getBundle("com.teldemex.gwgconnect.release");
    public static final String APP_RELEASE = res.getString("app.release");
    public static final String APP_DATE = res.getString("app.date");
    public static final String APP_LABEL = res.getString("app.label");

    String dbRelease;
    String appRelease;

    public Release(String dbRelease){
        this(dbRelease, APP_RELEASE);
    }

    Release(String dbRelease, String appRelease) {
        // For example, "(050712)" unwraps to 050712; "050" is shorter than 4 characters and counts
        // as a test release; "0507" is not a test release but fails the six-character check.
        if(isTestRelease(dbRelease))
            dbRelease = Resources.instance().getOptionalString("dev.db.release", dbRelease);
        else dbRelease = unpackReleaseNumber(dbRelease);
        this.dbRelease = dbRelease;
        this.appRelease = appRelease;
    }
    
    private String unpackReleaseNumber(String rel){
    	if(rel.startsWith("("))rel = rel.substring(1);
    	if(rel.endsWith(")"))rel = rel.substring(0, rel.length() - 1);
    	rel = rel.trim();
        if(rel.length() != 6)
            throw new IllegalArgumentException("invalid release number: " + rel);
        return rel;
    }

    
    public boolean checkRelease() {
        return true;
    }

    /**
     * Only strings of length 4 or more that start with a digit or '(' count as real releases; a
     * leading blank, for instance, makes a value a test release.
     */
    private boolean isTestRelease(String rel) {
        if (rel == null)
            throw new IllegalArgumentException("release number must not be null");
        if (rel.length() < 4) // a small release means it's a development-release
            return true;
        char c = rel.charAt(0);
        // release numbers starting with a digit are no test releases
        if (Character.isDigit(rel.charAt(0)))
            return false;

    	if (c == '(')// release number in parentheses
    		return false;

        return true;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[DB-Release: ");
        sb.append(dbRelease);
        sb.append(", App-Release: ");
        sb.append(appRelease);
        sb.append(']');
        return sb.toString();
    }

    public boolean is0410xx() {
        return dbRelease.startsWith("0410");
    }

    public boolean is0505xx() {
        return dbRelease.startsWith("0505");
    }

    /**
     * Comparisons are lexicographic and the bounds are exclusive; 050712 is greater than 0507
     * because it extends it, and it sorts below 0712.
     */
    public boolean is0507xx() {
        return dbRelease.compareTo("0507") > 0 && dbRelease.compareTo("0712") < 0;
    }

    public boolean is0712xx() {
        return dbRelease.compareTo("0712") > 0 && dbRelease.compareTo("08") < 0;
    }

    public boolean is08xx() {
        return dbRelease.compareTo("08") > 0 && dbRelease.compareTo("10") < 0;
    }

    public boolean isGreater08xx() {
        return dbRelease.compareTo("08") > 0;
    }

    public boolean is10xx() {
        return dbRelease.compareTo("10") > 0 && dbRelease.compareTo("1012") < 0;
    }

    public boolean is1012xx() {
        return dbRelease.compareTo("1009") > 0;
    }

    public boolean is1107xx() {
        return dbRelease.compareTo("1107") > 0;
    }

    public String getDbRelease() {
        return dbRelease;
    }
}
