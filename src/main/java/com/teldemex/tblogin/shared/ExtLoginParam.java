/*
 * Bundles the arguments of an extended login into one serializable object, matching the long
 * extLogin parameter list in LoginService so a caller can pass this object instead. Besides
 * client, application code, user and plain password, it holds switches for the checks to run, a
 * language, an LDAP flag, a roles string and an untyped map of extra values. Setters only store
 * their argument; no field is checked or defaulted here.
 */
package com.teldemex.tblogin.shared;

import java.io.Serializable;
import java.util.HashMap;

// extended login
public class ExtLoginParam implements Serializable
{
	  private String clientId;
	  private String appCode; 
	  private String userId;
	  private String plainPassword;

    private boolean checkPassword;
	  private boolean checkGesperrt;
	  private boolean checkExpired;
	  private boolean checkInstitut;
		private String lang;
	  /**
	   * Like the check switches, this stays false when never set.
	   */
	  private boolean ldapLogin;

		private String rollen;
		/**
		 * A raw HashMap, so keys and values are untyped. Serializing this object succeeds only if
		 * the map's contents are serializable too.
		 */
		private HashMap additionalValues;
	  
	  public ExtLoginParam()
	  { }
	  
		public String getClientId()
		{
		  return clientId;
		}
	
		public void setClientId( String value)
		{
		  this.clientId = value;
		}
	
		public String getAppCode()
		{
		  return appCode;
		}
	
		public void setAppCode( String value)
		{
		  this.appCode = value;
		}
		
		public String getUserId()
		{
		  return userId;
		}

		public void setUserId( String value)
		{
		  this.userId = value;
		}

	  public String getPlainPassword()
	  {
	    return plainPassword;
	  }

	  public void setPlainPassword( String value)
	  {
	    this.plainPassword = value;
	  }

	  public boolean isCheckPassword()
	  {
	    return checkPassword;
	  }

	  public void setCheckPassword( boolean value)
	  {
	    this.checkPassword = value;
	  }

	  public boolean isCheckGesperrt()
	  {
	    return checkGesperrt;
	  }

	  public void setCheckGesperrt( boolean value)
	  {
	    this.checkGesperrt = value;
	  }

	  public boolean isCheckExpired()
	  {
	    return checkExpired;
	  }

	  public void setCheckExpired( boolean value)
	  {
	    this.checkExpired = value;
	  }

	  public boolean isCheckInstitut()
	  {
	    return checkInstitut;
	  }

	  public void setCheckInstitut( boolean value)
	  {
	    this.checkInstitut = value;
	  }

		public String getLang()
		{
		  return lang;
		}

		public void setLang( String value)
		{
		  this.lang = value;
		}   

		public boolean isLdapLogin()
		{
		  return ldapLogin;
		}

		public void setLdapLogin( boolean value)
		{
		  this.ldapLogin = value;
		}

		public String getRollen()
		{
		  return rollen;
		}
	
		public void setRollen( String value)
		{
		  this.rollen = value;
		}

		/**
		 * Returns the stored map itself, not a copy, so changes made through the returned
		 * reference alter this object. It is null until set.
		 */
		public HashMap getAdditionalValues()
		{
		  return additionalValues;
		}
	
		public void setAdditionalValues( HashMap additionalValues)
		{
		  this.additionalValues = additionalValues;
		}

}
