package com.teldemex.tblogin.core;

import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.gwgconnect.Release;
import com.teldemex.gwgconnect.SetupDAO;

/**
 * Nethandler DAO Factory
 * 
 */
public interface DAOFactory {

    public PasswordHistoryDAO getPasswordHistoryDAO();

    public PasswordSettingsDAO getPasswordSettingsDAO();

    public InstitutDAO getInstitutDAO();

    public UserDAO getUserDAO();

    public OrgUnitDAO getOrgUnitDAO();

    public Release getDbRelease();

    public SetupDAO getSetupDAO();

    public GwgConnect getGwgConnect();

    public TbLngDAO getTbLngDAO();

    public LoginHistoryDAO getLoginHistoryDAO(PasswordSettings settings);

    /**
     * Liefert den DAO fuer die Aufhebung der Blockierung eines Users, wenn zuviele Fehlversuche gemacht wurden.
     * @param settings 
     * @param clientId 
     * @param appCode 
     * @return EmblockDAO for emblock management
     */
    public EmblockDAO getEmblockDAO(PasswordSettings settings, String clientId, String appCode);
}
