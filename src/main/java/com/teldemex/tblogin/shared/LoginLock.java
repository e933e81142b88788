/*
 * A Lock taken at login. Its id combines user number, product and context, its second value is the
 * user name, and every instance reports the same lock type.
 */
package com.teldemex.tblogin.shared;

import com.teldemex.tbutils.lock.Lock;

/**
 * Lock bei anmelden
 */
public class LoginLock extends Lock
{
	private static final String LOCK_TYPE = "@LoginLock";
	private final String prod;
	private final String kontext;

	public LoginLock(String benutzerNr, String userName, String prod, String kontext)
	{
    super(generateLockId(benutzerNr, prod, kontext) , userName);
		this.prod = prod;
		this.kontext = kontext;
	}
	
  private static String generateLockId(String benutzerNr, String prod, String kontext)
  {
    // For benutzerNr 42, prod P and kontext web this yields /42/P/web; a null part appears as the
    // text null.
    return "/" + benutzerNr + "/" + prod + "/" + kontext;
  }

	public String getLockType()
	{
		return LOCK_TYPE;
	}

}
