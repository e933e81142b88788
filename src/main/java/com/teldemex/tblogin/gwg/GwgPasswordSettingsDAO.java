/*
 * Loads the password and login rules for one application code, which is fixed at construction.
 * findPasswordSettings runs the settings query bound to that code and maps the first row.
 * createSettingsFromResult turns the language column into a Locale and copies the numeric limits.
 * Three columns are optional: a SQLException while reading one is treated as the column being
 * absent, and a default is kept.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.tblogin.core.PasswordSettings;
import com.teldemex.tblogin.core.PasswordSettingsDAO;
import com.teldemex.tblogin.shared.Utils;
import com.teldemex.tbutils.locale.IsoLocale;
import com.teldemex.tbutils.locale.LocaleHandler;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.sqlconnect.DbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class GwgPasswordSettingsDAO extends GwgDaoBase implements
        PasswordSettingsDAO {

    private static Logger logger = Logger.getLogger(GwgPasswordSettingsDAO.class);

    /**
     * Bound as the only query parameter on every findPasswordSettings call.
     */
    private String appCode;

    private static final String SPRACHE = "SPRACHE";
    private static final String KW_MINLEN = "KW_MINLEN";
    private static final String KW_GBUCHST = "KW_GBUCHST";
    private static final String KW_KBUCHST = "KW_KBUCHST";
    private static final String KW_ZIFFERN = "KW_ZIFFERN";
    private static final String KW_SONDERZ = "KW_SONDERZ";
    private static final String KW_ANZTAGE = "KW_ANZTAGE";
    private static final String KW_VERSUCHE = "KW_VERSUCHE";
    private static final String KW_ZYKLUS = "KW_ZYKLUS";
    private static final String LOGIN_TIMEOUT = "LOGIN_TIMEOUT";
    private static final String LOGIN_HISTAKTIV = "LOGIN_HISTAKTIV";
    private static final String LOGIN_HISTAKTIV_ON = "J";

    public GwgPasswordSettingsDAO(DataSource ds, Resources res, String schema, DbType dbtype, String appCode) {
        
    	super(ds, res, schema, dbtype);
        this.appCode = appCode;
    }

    public PasswordSettings findPasswordSettings() throws SQLException {
        Connection con = null;
        try {
            String sql = getSql("db.sql.select.settings");
            logger.info(sql);
            con = ds.getConnection();
            PreparedStatement pstmt = con.prepareStatement(sql);
            try {
                // An empty result is an error, and rows after the first are ignored.
                pstmt.setObject(1, appCode);
                ResultSet rs = pstmt.executeQuery();
                if (!rs.next()) {
                    String err = "password Settings: empty result";
                    logger.error(err);
                    throw new IllegalStateException(err);
                }
                return createSettingsFromResult(rs);
            } finally {
                pstmt.close();
            }
        } finally {
            if (con != null)
                con.close();
        }
    }

    private PasswordSettings createSettingsFromResult(ResultSet rs)
            throws SQLException {
        PasswordSettings ps = new PasswordSettings();

        // The language is trimmed before conversion; a null column sets the language to null
        // rather than to a default locale.
        String lang = rs.getString(SPRACHE);
        if (lang != null) {
            lang = lang.trim();

            IsoLocale isoLocale = Utils.getIsoLocaleFromTblng(lang, appCode);

            Locale locale = LocaleHandler.determinIso639Locale(lang, isoLocale);
            ps.setSprache(locale);
        } else
            ps.setSprache(null);

        // getInt returns 0 for SQL NULL, so an unset limit reads as 0.
        ps.setMinLength(rs.getInt(KW_MINLEN));
        ps.setMinUpperCase(rs.getInt(KW_GBUCHST));
        ps.setMinLowerCase(rs.getInt(KW_KBUCHST));
        try {
        	// If the column is absent this is only logged, so the special-character minimum keeps
        	// whatever value PasswordSettings starts with.
        	ps.setMinSpecialCharacters(rs.getInt(KW_SONDERZ));
        }catch (SQLException e) {
            logger.info("Column "+KW_SONDERZ+" not found" );
        }
        ps.setMinDigits(rs.getInt(KW_ZIFFERN));
        ps.setAnzahlTage(rs.getInt(KW_ANZTAGE));
        ps.setMaxVersuche(rs.getInt(KW_VERSUCHE));
        ps.setZyklusLaenge(rs.getInt(KW_ZYKLUS));
        try {
            ps.setLoginTimeout(rs.getInt(LOGIN_TIMEOUT));
        }catch (SQLException e) {
			logger.info("Column "+LOGIN_TIMEOUT+" not found" );
			// An absent timeout column gives 0.
			ps.setLoginTimeout(0);
        }
        try {
            // The comparison ignores case, so J and j both enable it; null or any other value
            // gives false, as does an absent column.
            ps.setLoginHistAktiv(LOGIN_HISTAKTIV_ON.equalsIgnoreCase(rs.getString(LOGIN_HISTAKTIV)));
        }catch (SQLException e) {
			logger.info("Column "+LOGIN_HISTAKTIV+" not found" );
			ps.setLoginHistAktiv(false);
        }

        return ps;
    }

}
