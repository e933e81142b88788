/*
 * Value object for one login-history record: LoginHistoryConst.getLogEntry fills it, and
 * LoginHistoryDAO persists and returns it. equals and hashCode compare most string fields after
 * right-trimming, so values that differ only in trailing whitespace compare equal; timestamp and
 * benGeprueft are compared exactly. benutzerNr and fehlversuche take no part in equality or
 * hashing. The timestamp is kept as a yyyyMMddHHmmssSSS string, and getLoginTimestamp parses it on
 * demand.
 */
package com.teldemex.tblogin.core;

import com.teldemex.tbutils.string.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Protokolleintrag fuer login Geschehnisse
 * Dieser Eintrag wird auch in der DB geschrieben!
 * 
 */
public class LoginHistoryEntry {

    String timestamp;
    String action;
    String result;
    String clientId;
    String benutzerNr;
    /**
     * Defaults to "J"; getLogEntry sets it to null for unknown-user and wrong-client results.
     */
    private String benGeprueft = "J"; //Flag, ob BenutzerNr als geprueft und gueltig ben_geprueftJn ist.
    String loginName;
    String prodkuerzel;
    String kontext;
    String clientIp;
    private String clientHost;  
    private int fehlversuche;

    @Override
    public String toString() {
        return "LoginHistoryEntry ["+
                "timestamp=" + timestamp +
                ", action=" + action +
                ", result=" + result +
                ", clientId=" + clientId +
                ", benutzerNr=" + benutzerNr +
                ", benGeprueft=" + getBenGeprueft() +
                ", loginName=" + loginName +
                ", prodkuerzel=" + prodkuerzel +
                ", kontext=" + kontext +
                ", clientIp=" + clientIp +
                ", clientHost=" + clientHost +
                ", fehlversuche=" + fehlversuche +"]";
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }
        if (obj == null){
            return false;
        }
        if (!(obj instanceof LoginHistoryEntry)){
            return false;
        }
        LoginHistoryEntry other = (LoginHistoryEntry) obj;
        // Null only equals null; otherwise trailing whitespace is ignored, so "login " equals
        // "login". The same pattern repeats for the other string fields below.
        if (action == null) {
            if (other.action != null){
                return false;
            }
        } else if (!StringUtils.rTrim(action).equals(StringUtils.rTrim(other.action))){
            return false;
        }
        // Compared exactly, without trimming.
        if (getBenGeprueft() == null) {
            if (other.getBenGeprueft() != null) {
                return false;
            }
        } else if (!getBenGeprueft().equals(other.getBenGeprueft())) {
            return false;
        }        
        if (clientId == null) {
            if (other.clientId != null){
                return false;
            }
        } else if (!StringUtils.rTrim(clientId).equals(StringUtils.rTrim(other.clientId))){
            return false;
        }
        if (clientIp == null) {
            if (other.clientIp != null){
                return false;
            }
        } else if (!StringUtils.rTrim(clientIp).equals(StringUtils.rTrim(other.clientIp))){
            return false;
        }
        if (clientHost == null) {
            if (other.clientHost != null){
                return false;
            }
        } else if (!StringUtils.rTrim(clientHost).equals(StringUtils.rTrim(other.clientHost))){
            return false;
        }      
        if (kontext == null) {
            if (other.kontext != null){
                return false;
            }
        } else if (!StringUtils.rTrim(kontext).equals(StringUtils.rTrim(other.kontext))){
            return false;
        }    
        if (loginName == null) {
            if (other.loginName != null){
                return false;
            }
        } else if (!StringUtils.rTrim(loginName).equals(StringUtils.rTrim(other.loginName))){
            return false;
        }
        if (prodkuerzel == null) {
            if (other.prodkuerzel != null) {
        		return false;
        	}
        } else if (!StringUtils.rTrim(prodkuerzel).equals(StringUtils.rTrim(other.prodkuerzel))) {
            return false;
        }        
        if (result == null) {
            if (other.result != null){
                return false;
            }
        } else if (!StringUtils.rTrim(result).equals(StringUtils.rTrim(other.result))){
            return false;
        }
        // Compared exactly, so a timestamp with trailing spaces does not equal one without.
        if (timestamp == null) {
            if (other.timestamp != null) {
                return false;
            }
        } else if (!timestamp.equals(other.timestamp)){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mirrors equals: each compared field contributes the hash of its right-trimmed value, so
        // equal entries hash alike. Fields left out of equals are left out here too.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((action == null) ? 0 : StringUtils.rTrim(action).hashCode());
        result = prime * result + ((getBenGeprueft() == null) ? 0 : getBenGeprueft().hashCode());
        result = prime * result + ((clientId == null) ? 0 : StringUtils.rTrim(clientId).hashCode());
        result = prime * result + ((clientIp == null) ? 0 : StringUtils.rTrim(clientIp).hashCode());
        result = prime * result + ((clientHost == null) ? 0 : StringUtils.rTrim(clientHost).hashCode());
        result = prime * result + ((kontext == null) ? 0 : StringUtils.rTrim(kontext).hashCode());
        result = prime * result + ((loginName == null) ? 0 : StringUtils.rTrim(loginName).hashCode());
        result = prime * result + ((prodkuerzel == null) ? 0 : StringUtils.rTrim(prodkuerzel).hashCode());
        result = prime * result + ((this.result == null) ? 0 : StringUtils.rTrim(this.result).hashCode());
        result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
        return result;
    }


    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getBenutzerNr() {
        return benutzerNr;
    }

    public void setBenutzerNr(String benutzerNr) {
        this.benutzerNr = benutzerNr;
    }

    /**
     * Flag, ob BenutzerNr als geprueft und gueltig ben_geprueftJn ist.
     */
    public String getBenGeprueft() {
        return benGeprueft;
    }

    public void setBenGeprueft(String benGeprueft) {
        this.benGeprueft = benGeprueft;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getProdkuerzel() {
        return prodkuerzel;
    }

    public void setProdkuerzel(String prodkuerzel) {
        this.prodkuerzel = prodkuerzel;
    }

    public String getKontext() {
        return kontext;
    }

    public void setKontext(String kontext) {
        this.kontext = kontext;
    }

    public String getClientIp(){
        return clientIp;
    }

    public void setClientIp(String clientIp){
        this.clientIp = clientIp;
    }
    
    /**
     * Converts the yyyyMMddHHmmssSSS String to a Date
     * @return date at this entry timestamp or null if parsing failed
     */
    public Date getLoginTimestamp() {
        try {
            // Expects 17 digits running from year down to milliseconds; a ParseException yields
            // null instead of propagating.
            return new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(timestamp);
        } catch (ParseException e) {
            return null;
        }
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public String getClientHost() {
        return clientHost;
    }
 
    public void setFehlversuche(int fehlversuche) {
        this.fehlversuche = fehlversuche;
    }

    public int getFehlversuche() {
        return fehlversuche;
    }
    /**
     * Prueft, ob dieser Eintrag ein erfolgreicher Login ist.
     * @return true wenn aktion login oder login_auto UND (result = success_login ODER success_timeout) sonst false
     */
    public boolean isSuccessLogin() {
        // Both values are trimmed and compared case-insensitively, so " LOGIN " with
        // "success_timeout" counts as a success. A null action or result gives false, because
        // equalsIgnoreCase(null) is false.
        String loginAction = getAction()!=null ? getAction().trim() : null;
        String loginResult = getResult()!=null ? getResult().trim() : null;

        boolean isLogin = LoginHistoryConst.ACTION_LOGIN.equalsIgnoreCase(loginAction);
        boolean isAutoLogin = LoginHistoryConst.ACTION_AUTOLOGIN.equalsIgnoreCase(loginAction);
        boolean isLoginResult = LoginHistoryConst.RESULT_LOGIN.equalsIgnoreCase(loginResult);
        boolean isTimeoutLogin = LoginHistoryConst.RESULT_TIMEOUT.equalsIgnoreCase(loginResult);

        // True only when the action is login or login_auto and the result is success_login or
        // success_timeout; for example, login with changepw gives false.
        if (!((isLogin|| isAutoLogin) && (isLoginResult || isTimeoutLogin))) {
            return false;
        }else {
            return true;
        }
        
    }
}
