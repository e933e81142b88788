/*
 * Carries the inputs of an extended password change in one serializable object. It holds the
 * client, application code and user, the old password, the new one entered twice, five boolean
 * switches that select which checks run, and a language. Its fields match the parameter list of
 * the long extChangePassword method in LoginService, whose other overload takes this object
 * instead. Nothing here validates the values or compares the two new passwords.
 */
package com.teldemex.tblogin.shared;

import java.io.Serializable;

// extended ChangePassword Parameters
public class ExtChangePasswordParam implements Serializable
{
	  private String clientId;
	  private String appCode;
	  private String userId;
	  private String plainOldPassword;
	  /**
	   * The new password is held twice so the receiver can compare both entries; Result has its
	   * own code, CHANGE_NEW_PASSWD_MISMATCH, for a mismatch.
	   */
	  private String plainNewPassword1;
	  private String plainNewPassword2;

    /**
     * A switch whose setter is never called stays false, the default for a boolean field.
     */
    private boolean checkPassword;
	  private boolean checkGesperrt;
	  private boolean checkExpired;
	  private boolean checkInstitut;
	  private boolean checkZyklus;
	  
	  private String lang;

	  /**
	   * Leaves every field null or false; callers fill it through the setters before passing it
	   * on.
	   */
	  public ExtChangePasswordParam()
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
		
		public String getPlainOldPassword()
		{
		  return plainOldPassword;
		}
		
		public void setPlainOldPassword( String value)
		{
		  this.plainOldPassword = value;
		}
		
		public String getPlainNewPassword1()
		{
		  return plainNewPassword1;
		}
		
		public void setPlainNewPassword1( String value)
		{
		  this.plainNewPassword1 = value;
		}
		
		public String getPlainNewPassword2()
		{
		  return plainNewPassword2;
		}
		
		public void setPlainNewPassword2( String value)
		{
		  this.plainNewPassword2 = value;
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
		
	  public boolean isCheckZyklus()
	  {
	    return checkZyklus;
	  }
	
	  public void setCheckZyklus( boolean value)
	  {
	    this.checkZyklus = value;
	  }

		public String getLang()
		{
		  return lang;
		}
		
		public void setLang( String value)
		{
		  this.lang = value;
		}		
}
