/*
 * Factory for RAS 1107 databases, extending the base factory directly. It uses the sqlras1107
 * bundle, turns the app code off in the institute DAO, uses a database-backed organisational unit
 * DAO and wraps the user DAO in GwgUserDAODecorator.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.tblogin.core.InstitutDAO;
import com.teldemex.tblogin.core.OrgUnitDAO;
import com.teldemex.tblogin.core.UserDAO;
import com.teldemex.tbutils.res.Resources;

import java.util.Locale;

public class DaoFactoryRas1107xx extends GwgDAOFactory {

  public DaoFactoryRas1107xx(GwgConnect c) {
    super(c);
  }

  protected Resources getResources() {
    return Resources.instance(Locale.getDefault(), "com.teldemex.tblogin.gwg.sqlras1107");
  }

  public InstitutDAO getInstitutDAO()
  {
    GwgInstitutDAO idao = (GwgInstitutDAO) super.getInstitutDAO();
    idao.setUseAppCode(false);
    return idao;
  }

  public OrgUnitDAO getOrgUnitDAO() {
    return new GwgOrgUnitDAO(dataSource, resources, schema, dbtype);
  }

  public UserDAO getUserDAO() {
    GwgUserDAO dao = new GwgUserDAO(dataSource, resources, schema, dbtype);
    // The decorator is the only reference handed back.
    return new GwgUserDAODecorator(dao);
  }

}
