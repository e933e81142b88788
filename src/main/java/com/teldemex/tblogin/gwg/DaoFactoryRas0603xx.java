/*
 * Factory for RAS 0603 databases. It uses the sqlras0603 bundle and turns the app code off in the
 * institute DAO. Unlike the 0410 factory, it gives organisational units a database-backed DAO.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.tblogin.core.InstitutDAO;
import com.teldemex.tblogin.core.OrgUnitDAO;
import com.teldemex.tbutils.res.Resources;

import java.util.Locale;

public class DaoFactoryRas0603xx extends GwgDAOFactory {

  public DaoFactoryRas0603xx(GwgConnect c) {
    super(c);
  }

  protected Resources getResources() {
    return Resources.instance(Locale.getDefault(), "com.teldemex.tblogin.gwg.sqlras0603");
  }

  public InstitutDAO getInstitutDAO()
  {
    GwgInstitutDAO idao = (GwgInstitutDAO) super.getInstitutDAO();
    // The flag is set on each new instance before it is returned, so every caller gets the app
    // code turned off.
    idao.setUseAppCode(false);
    return idao;
  }

  public OrgUnitDAO getOrgUnitDAO() {
    return new GwgOrgUnitDAO(dataSource, resources, schema, dbtype);
  }

}
