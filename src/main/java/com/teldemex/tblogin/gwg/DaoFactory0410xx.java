/*
 * Builds the data access objects for 0410 databases. It reads SQL from the sql0410 bundle, turns
 * the app code off in the institute DAO and uses a dummy organisational unit DAO.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.tblogin.core.InstitutDAO;
import com.teldemex.tblogin.core.OrgUnitDAO;
import com.teldemex.tbutils.res.Resources;

import java.util.Locale;

public class DaoFactory0410xx extends GwgDAOFactory {

  public DaoFactory0410xx(GwgConnect c) {
    super(c);
  }

  protected Resources getResources() {
    // Runs from the base constructor, so it may use only constants, not fields of this class.
    return Resources.instance(Locale.getDefault(), "com.teldemex.tblogin.gwg.sql0410");
  }

  public InstitutDAO getInstitutDAO() {
    // The cast holds because the base factory creates a GwgInstitutDAO.
    GwgInstitutDAO idi = (GwgInstitutDAO) super.getInstitutDAO();
    idi.setUseAppCode(false);
    return idi;
  }

  public OrgUnitDAO getOrgUnitDAO() {
    return new GwgDummyOrgUnitDAO();
  }
}
