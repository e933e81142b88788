/*
 * Declares the login operations: plain and extended login, plain and extended password change, a
 * password check, a locale lookup, ssiLogin and setting a call context. Each operation answers
 * with a Result whose status tells success apart from the specific failure reasons, and any of
 * them may throw SQLException or IOException. Each extended method has an overload that takes a
 * parameter object carrying the same values.
 */
package com.teldemex.tblogin.shared;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;

public interface LoginService
{	
  public Result login(
      String clientId,
      String appCode,   
      String userId,
      String plainPassword)
      throws SQLException, IOException;
  
  public Result extLogin(String clientId,
      String appCode,
      String userId,
      String plainPassword,
      boolean checkPassword,
      boolean checkGesperrt,
      boolean checkExpired,
      boolean checkInstitut,
      String lang,
      boolean ldapLogin,
      String rollen,
      HashMap additionalValues)
      throws SQLException, IOException;
 
  /**
   * Takes the same values as the long overload above, packed into an ExtLoginParam.
   */
  public Result extLogin( ExtLoginParam par)
      throws SQLException, IOException;
  
  public Result changePassword(
      String clientId,
      String appCode,
      String userId,
      String plainOldPassword,
      String plainNewPassword1,
      String plainNewPassword2)
      throws SQLException, IOException;
  
  public Result extChangePassword(
      String clientId,
      String appCode,
      String userId,
      String plainOldPassword,
      String plainNewPassword1,
      String plainNewPassword2,
      boolean checkPassword,
      boolean checkGesperrt,
      boolean checkExpired,
      boolean checkInstitut,
      boolean checkZyklus,
      String lang)
      throws SQLException, IOException;
      
  /**
   * Takes the same values as the long extChangePassword above, packed into an
   * ExtChangePasswordParam.
   */
  public Result extChangePassword( ExtChangePasswordParam par)
      throws SQLException, IOException;
      
  public Result checkPassword(
      String clientId,
      String appCode,
      String userId,
      String plainPassword,
      String lang)
      throws SQLException, IOException;
      
  public Locale getLocale(String lang)
      throws SQLException, IOException;

  public void setCallContext(String host);
	
  /**
   * Unlike the other login methods, this one takes no password and no application code.
   */
  public Result ssiLogin(
      String clientId,
      String userId)
      throws SQLException, IOException;
}
