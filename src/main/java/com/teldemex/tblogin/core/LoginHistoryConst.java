/*
 * Holds string constants for login-history actions, results, contexts and session keys, plus
 * static helpers that turn raw inputs into those constants. getLogEntry maps a numeric login
 * result code onto a result string and builds a LoginHistoryEntry. getLoginContextJava maps an app
 * code, and for "P" the DB release, to a context key, and getOutputContext maps such a key to a
 * localized display text. getDbRelease supplies that Release through GwgDaoFactoryFinder, falling
 * back to a fixed release. Static initialization reads app-code resources and localized strings,
 * so loading the class depends on them.
 */
package com.teldemex.tblogin.core;

import com.teldemex.gwgconnect.AppCodeResources;
import com.teldemex.gwgconnect.ClientNotFoundException;
import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.gwgconnect.Release;
import com.teldemex.tblogin.gwg.GwgDaoFactoryFinder;
import com.teldemex.tbutils.res.Resources;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Klasse zur Konstanthaltung der Werte, mit der die Protokollierung durchgefuehrt wird.
 * Und ein paar statische Methoden die Werte berechnen
 * 
 */
public class LoginHistoryConst {

	//DB-Release, der verwendet wird, wenn keine DAOFactory gefunden wird. Hier fest codiert.
	private static final String STATIC_RELEASE = "(101201)";

	// die actions die unterstuetzt werden
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_AUTOLOGIN = "login_auto";
    public static final String ACTION_LOGOUT = "logout";
    
    //mögliche Ergebnisse
    public static final String RESULT_LOGIN = "success_login";
    public static final String RESULT_CHANGEPW = "changepw";
    public static final String RESULT_TIMEOUT = "success_timeout";
    public static final String RESULT_WRONG_USER = "wrong_user";
    public static final String RESULT_WRONG_PW = "wrong_pw";
    public static final String RESULT_WRONG_CLIENT = "wrong_client";
    public static final String RESULT_WRONG_SESSION = "wrong_session";
    /**
     * Despite its name, this holds "wrong_locked", which getLogEntry assigns for result code 110.
     */
    public static final String RESULT_WRONG_TIMEOUT = "wrong_locked";
    public static final String RESULT_WRONG_BLOCKED = "wrong_blocked";
    public static final String RESULT_WRONG_CONFIG = "wrong_config";
    public static final String RESULT_WRONG_LDAP = "wrong_ldap";
    public static final String RESULT_WRONG_USERHASH = "wrong_userhash";
    public static final String RESULT_LOGOUT = "logout";
    
    // Kontext eines Logins.
    public static final String KONTEXT_AML_ANALYSE = "Analyse";
    public static final String KONTEXT_PARAMETERERFASSUNG = "Zeidon";
    public static final String KONTEXT_EMB_ONLINESUCHE = "Online";
    public static final String KONTEXT_KYC_QUESTIONAIRE = "Questionaire";
    public static final String KONTEXT_EXTERNAL_API = "ExternalAPI";

   /**
    * Read once at class initialization from the resources of the current app code, with false as
    * the default when the key is absent.
    */
   public static boolean SAVE_ZEIDON_INFORMATION = AppCodeResources.instance(GwgConnectProperties.getAppCode()).getOptionalBoolean("tblogin.save.loginfo.zeidon", false);
   private static final Logger logger = Logger.getLogger(LoginHistoryConst.class);

    //ContextNamen fuer die Session Session
    public static final String LOGIN_CONTEXT = "TBLOGIN_LOGIN_CONTEXT";
    public static final String LOGIN_INTERNAL = "TBLOGIN_LOGIN_INTERNAL";
    public static final String LOGIN_CHANGEPW = "TBLOGIN_LOGIN_CHANGEPW";
    
    //Resourcen zur Internationalisierung.
	private static final Resources res = Resources.instance();
    /**
     * Display texts are resolved once when the class is initialized; getOutputContext returns
     * these cached values.
     */
    private static final String KONTEXT_OUT_AML_ANALYSE = res.getString("kontext.analyse");
    private static final String KONTEXT_OUT_EMB_ONLINESUCHE = res.getString("kontext.onlinesuche");
    private static final String KONTEXT_OUT_KYC_QUESTIONAIRE = res.getString("kontext.questionaire");
    private static final String KONTEXT_OUT_PARAMETERERFASSUNG = res.getString("kontext.parametererfassung");    
    

    public static String getLoginContextJava(String appCode, Release release) {

        // A null app code yields "Undefined" before any equals call is made.
        if (appCode == null) { return "Undefined";}
        if (appCode.equals("A")) return KONTEXT_AML_ANALYSE;
        
        // "F" maps to the same analysis context as "A".
        if (appCode.equals("F")) return KONTEXT_AML_ANALYSE;
        if (appCode.equals("E")) return KONTEXT_EMB_ONLINESUCHE;
        // The release is only consulted for "P". This check must precede the plain "P" line,
        // otherwise every "P" would map to the online context.
        if (appCode.equals("P") && release.is1012xx()) return KONTEXT_KYC_QUESTIONAIRE;
        if (appCode.equals("P")) return KONTEXT_EMB_ONLINESUCHE;
        
        // Alle Ausnahmen aufgelistet --> Rest undefined.
        return "Undefined";
    }
    
    public static String getOutputContext (String kontext){

    	if (kontext == null){return "Undefined";}
    	// Trimming lets a padded key such as "Online  " still match. ExternalAPI and any other key
    	// fall through to "Undefined".
    	kontext = kontext.trim();
    	if (kontext.equals(KONTEXT_AML_ANALYSE)){
    		return KONTEXT_OUT_AML_ANALYSE;
    	}else if (kontext.equals(KONTEXT_EMB_ONLINESUCHE)){
    		return KONTEXT_OUT_EMB_ONLINESUCHE;
    	}else if (kontext.equals(KONTEXT_KYC_QUESTIONAIRE)){
    		return KONTEXT_OUT_KYC_QUESTIONAIRE;
    	}else if (kontext.equals(KONTEXT_PARAMETERERFASSUNG)){
    		return KONTEXT_OUT_PARAMETERERFASSUNG;
    		}else {
    		return "Undefined";
    	}
    }

    /**
     * Static helper method for saving login history.
     * 
     * @param timestamp formated via yyyyMMddHHmmssSSS
     * @param loginName
     * @param action
     * @param userNr userID as checked with NH DB when ben_geprueftJn.
     * @param clientId
     * @param prod productcode
     * @param result numeric login result code, mapped to LoginHistoryConst.RESULT_*
     * @param remoteAddr
     * @param remoteHost
     * @param callContext context from which the user wants to login
     * @return LoginHistoryEntry 
     **/
    public static LoginHistoryEntry getLogEntry(String timestamp, String loginName, String action, String userNr, String clientId, String prod,
            int result, String remoteAddr, String remoteHost, String callContext) {

        // The entry starts with benGeprueft "J" from its field default; some result codes below
        // reset it.
        LoginHistoryEntry entry = new LoginHistoryEntry();
        entry.setAction(action);
        entry.setBenutzerNr(userNr);
        entry.setClientId(clientId);
        entry.setClientIp(remoteAddr);
        entry.setClientHost(remoteHost);
        entry.setKontext(callContext);
        entry.setProdkuerzel(prod);
        //fuer unbekannte Codes wird wrong_config angenommen.
        String strResult = RESULT_WRONG_CONFIG;
        // Codes not listed keep "wrong_config": 102 gives "wrong_pw", while 105 stays
        // "wrong_config".
        if (result == 104){
            strResult = RESULT_CHANGEPW;
        }else if (result == 0) {
            strResult = RESULT_LOGIN;
        } else if (result == 101) {
        	// For an unknown user (101) and a wrong client (107), the client id, verification flag
        	// and user number are cleared. The entry then carries only the login name, action,
        	// product, context and connection data.
        	entry.setClientId(null);
        	entry.setBenGeprueft(null);
        	entry.setBenutzerNr(null);
            strResult = RESULT_WRONG_USER;
        } else if (result == 102) {
            strResult = RESULT_WRONG_PW;
        }else if (result == 107) {
        	entry.setClientId(null);
        	entry.setBenGeprueft(null);
        	entry.setBenutzerNr(null);
            strResult = RESULT_WRONG_CLIENT;
        } else if (result == 103) {
            strResult = RESULT_WRONG_BLOCKED;
        } else if (result == 110) {
            strResult = RESULT_WRONG_TIMEOUT;
    	} else if (result == 111) {
                strResult = RESULT_WRONG_LDAP;
        } else if (result == 112) {
                strResult = RESULT_WRONG_USERHASH;
        }

        entry.setResult(strResult);
        entry.setTimestamp(timestamp);
        entry.setLoginName(loginName);
        return entry;
    }

    public static Release getDbRelease(String appCode, String client){
        // Errors from findFactory are logged and not rethrown, so callers always receive a
        // Release.
        DAOFactoryFinder dff = new GwgDaoFactoryFinder();
        DAOFactory df = null;
        try {
            df = dff.findFactory(client, appCode);
        } catch (SQLException e) {
            logger.error("exception while getting DB-Release for logging-feature, appCode " + appCode + " and client " + client, e);
        } catch (ClientNotFoundException e) {
            logger.error("exception while getting DB-Release for logging-feature,client not found for appCode " + appCode + " and client " + client, e);
        }
        // The fixed release is used when the lookup threw or returned no factory.
        return df != null ? df.getDbRelease() : new Release(LoginHistoryConst.STATIC_RELEASE);
    }
}
