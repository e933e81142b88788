/*
 * A Lock for a user record. Its id is the user number after a slash, for example /42, and its
 * second value is the login name prefixed with SPERRE_KW_SERVER. Every instance reports the type
 * @Benutzer.
 */
package com.teldemex.tblogin.shared;

import com.teldemex.tblogin.core.User;
import com.teldemex.tbutils.lock.Lock;

/**
 * Lock bei usern
 */
public class UserLock extends Lock
{
	
	public static final String SPERRE_KW_SERVER = "SperreKWServer_";
	
	public static final String LOCK_TYPE = "@Benutzer";
	

	public UserLock(User user)
	{
		super("/" + String.valueOf(user.getBenutzerNr()), generateLoginNameValue(user.getLoginName()));
	}
  
  private static String generateLoginNameValue(String loginName)
  {
    return SPERRE_KW_SERVER + loginName;
  }

	public String getLockType()
	{
		return LOCK_TYPE;
	}
}
