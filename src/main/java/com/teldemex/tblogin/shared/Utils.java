/*
 * Static helpers that read login settings through a DAO factory from GwgDaoFactoryFinder, or
 * through a GwgConnect instance, and turn them into a user locale, an ISO locale, a database
 * release or a product code. Lookups pass a null client id to the finder, so the finder-based ones
 * answer only when it reports that no client is required. Failures are logged and turned into null
 * or a default IsoLocale instead of being thrown.
 */
package com.teldemex.tblogin.shared;

import com.teldemex.gwgconnect.ClientNotFoundException;
import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.gwgconnect.GwgConnectFactory;
import com.teldemex.gwgconnect.Release;
import com.teldemex.gwgconnect.Setup;
import com.teldemex.gwgconnect.impl.GwgConnectFactoryImpl;
import com.teldemex.tblogin.core.DAOFactory;
import com.teldemex.tblogin.core.DAOFactoryFinder;
import com.teldemex.tblogin.core.PasswordSettings;
import com.teldemex.tblogin.gwg.GwgDaoFactoryFinder;
import com.teldemex.tbutils.locale.IsoLocale;
import com.teldemex.tbutils.locale.LocaleHandler;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Verschiedene static helper Methoden.
 * 
 * 
 */
public class Utils {
    /**
     * log4j category.
     */
    private static final Logger logger = Logger.getLogger(Utils.class);
	
	/**
	 * Bestimmt die Landessprache des Anwenders aus dem Feld SPRACHE der
	 * Passwort-Einstellungen.
	 * 
	 * @return die Landessprache als Locale, oder null im Fehlerfall.
	 */
	public static Locale getLocaleFromPasswordSettings(String appCode) {
		
		try {
            DAOFactoryFinder daoFactoryFinder = new GwgDaoFactoryFinder();
            // findFactory below is called with a null client id, so a finder that needs a client
            // cannot serve this lookup and the method gives up with null.
            if(daoFactoryFinder.isClientRequired()){
                // no client given here, so no factory can be determined
                return null;
            }
            DAOFactory df = daoFactoryFinder.findFactory(null, appCode);
			PasswordSettings settings = df.getPasswordSettingsDAO()
					.findPasswordSettings();
			String tbLanguageCode = settings.getSprache().getLanguage();
			// A failed TBLNG lookup still yields a locale, built from an empty IsoLocale, so only
			// failures reading the factory or the password settings return null.
			try {
			    IsoLocale isoLocale = df.getTbLngDAO().getIso639Locale(tbLanguageCode);
			    return LocaleHandler.determinIso639Locale(tbLanguageCode, isoLocale);  
			}
			catch (SQLException e) {
                IsoLocale isoLocale = new IsoLocale();
                return LocaleHandler.determinIso639Locale(tbLanguageCode, isoLocale);  
			}
		} catch(SQLException e) {
			logger.error(null,e);
			return null;
		} catch (ClientNotFoundException e) {
		    logger.error(null,e);
		    return null;
        }
	}
	
	/**
	 * Opens a connection for the given client and app code and returns its database release; a
	 * SQLException or ClientNotFoundException is logged and gives null.
	 */
	public static Release getRelease(String clientId, String appCode) {
		GwgConnectFactory gcf = new GwgConnectFactoryImpl();
		GwgConnect gc = null;
		try {
			gc = gcf.createInstance(clientId, appCode);
		} catch (SQLException ex) {
			logger.error(ex);
		} catch (ClientNotFoundException ex) {
		    logger.error(ex);
        }
		if(gc != null) {
			return gc.getDbRelease();
		}
		
		return null;
	}
	
    /**
	 * Ermittelt den ISO 639 Code des Seitencodes aus der TBLNG-Tabelle.
	 * Im Fehlerfall wird ein Default geliefert.
	 */
	public static IsoLocale getIsoLocaleFromTblng(String tbLanguageCode, String appCode) {
		
        try {
            DAOFactoryFinder daoFactoryFinder = new GwgDaoFactoryFinder();
            // When the finder needs a client, no lookup happens and the default IsoLocale at the
            // end is returned.
            if(!daoFactoryFinder.isClientRequired()){
                DAOFactory df = daoFactoryFinder.findFactory(null, appCode);
                return df.getTbLngDAO().getIso639Locale(tbLanguageCode);
            }
        } catch (SQLException e) {
            logger.warn("Table TBLNG not found: Using default.", e);
        } catch (ClientNotFoundException e) {
            logger.error("Client not found --> Table TBLNG not found: Using default.", e);
        }
		return new IsoLocale();
	}

    /**
     * Returns null when setup is null, "F" when appCode is "A" and the product name is "SironFD"
     * (both case-insensitive), and appCode otherwise; for example "a" with "sironfd" gives "F",
     * and "B" gives "B".
     */
    public static String getProdKz(Setup setup, String clientId, String appCode) {
		String prod = null;
		if(setup != null) {
			if("A".equalsIgnoreCase(appCode) && "SironFD".equalsIgnoreCase(setup.getProductName())) {
				prod = "F";
			} else {
				prod = appCode;
			}
		}
		return prod;
	}
}
