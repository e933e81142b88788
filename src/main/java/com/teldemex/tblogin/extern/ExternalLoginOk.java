/*
 * Holds what an external system reports after a successful login: the user, extra parameters, the
 * organisational unit, the init group, the customer number, the client id and the roles. Each
 * field starts as null and is set and read only through its plain setter and getter, with no
 * checks or defaults.
 */
package com.teldemex.tblogin.extern;

import java.util.HashMap;

/** Informationen des externen Systems beim erfolgreichen Login
 **/
public class ExternalLoginOk implements ExternalLoginResult {
    /**
     * The login user as reported by the external system. It stays null until setUser is called.
     */
    private String user = null;

    /**
     * Zusaetzliche Parameter
     */
    private HashMap additonalParams = null;

    /**
     * Gwg Org Einheit
     */
    private Integer orgUnit = null;

    /**
     * Gwg InitGrp
      */
    private String initGrp = null;

    /**
     * Kunden Nummer der CS
     */
    private String csMNo = null;

    /**
     * Gwg CLIENTID
     */
    private String clientId = null;

    /**
     * Gwg Rollen
     */
    private String roles = null;

    /**
     * Returns the stored map itself, so a caller that changes it changes the map held by this
     * result.
     */
    public HashMap getAdditonalParams() {
        return additonalParams;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCsMNo() {
        return csMNo;
    }

    public String getInitGrp() {
        return initGrp;
    }

    public Integer getOrgUnit() {
        return orgUnit;
    }

    public String getRoles() {
        return roles;
    }

    public String getUser() {
        return user;
    }

    /**
     * Stores the given map reference as is. A later change to the caller's map shows up here, and
     * null is accepted.
     */
    public void setAdditonalParams(HashMap additonalParams) {
        this.additonalParams = additonalParams;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setCsMNo(String csMNo) {
        this.csMNo = csMNo;
    }

    public void setInitGrp(String initGrp) {
        this.initGrp = initGrp;
    }

    public void setOrgUnit(Integer orgUnit) {
        this.orgUnit = orgUnit;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public void setUser(String user) {
        this.user = user;
    }

}
