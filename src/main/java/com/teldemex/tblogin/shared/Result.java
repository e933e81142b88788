/*
 * Base of all login-server answers: an integer status plus an optional message. Codes are grouped
 * by range: low codes for a login, a language reply and a passed password check, the 100s for
 * login failures, the 200s for password-change failures, the 300s for tickets and the 400s for
 * remote and release errors. valueOf reads the status from the text before the first newline and
 * passes the whole text to LoggedInResult or MessageResult to decode.
 */
package com.teldemex.tblogin.shared;

public abstract class Result
{

  public static final int LOGGEDIN = 0;
  public static final int SPRACHE = 1;
  public static final int CHECKPASSWORD_OK = 3;

  public static final int LOGIN_INVALID_USER = 101;
  public static final int LOGIN_INVALID_PASSWORD = 102;
  public static final int LOGIN_USER_GESPERRT = 103;
  public static final int LOGIN_PASSWORD_EXPIRED = 104;
  public static final int LOGIN_MISSING_INSTITUT = 105;
  public static final int LOGIN_MISSING_ORGUNIT = 106;
  public static final int LOGIN_CLIENT_NOT_FOUND = 107;
  public static final int LOGIN_MISSING_WORKPATH = 108;
  public static final int LOGIN_MISSING_RIGHT = 109;
  public static final int LOGIN_FORBIDDEN_TIMEOUT = 110;
  public static final int LOGIN_FORBIDDEN_LDAPMDB = 111;
  public static final int LOGIN_FORBIDDEN_LDAP = 112;

  public static final int CHANGE_NEW_PASSWD_MISMATCH = 201;
  public static final int CHANGE_HISTORY = 202;
  public static final int CHANGE_LENGTH = 203;
  public static final int CHANGE_UC_LETTERS = 204;
  public static final int CHANGE_LC_LETTERS = 205;
  public static final int CHANGE_DIGITS = 206;
  public static final int CHANGE_INVALID_CHARS = 207;
  public static final int CHANGE_SPECIAL_CHARS = 208;
  public static final int CHANGE_FORBIDDEN = 209;

  public static final int TICKET_NOT_FOUND = 301;

  public static final int REMOTE_EXCEPTION = 401;
  public static final int DB_RELEASE_MISMATCH = 402;

  int status;

  protected Result(int status)
  {
    this.status = status;
  }

  public int getStatus()
  {
    return status;
  }

  /**
   * Subclasses that carry text override this; the base class answers with an empty string.
   */
  public String getMessage()
  {
    return "";
  }


  public static Result valueOf(String s)
  {
		int pos = s.indexOf('\n');
    // The check pos > 0 also rejects a newline at index 0, meaning an empty status field. Text
    // without any newline goes to the exception.
    if (pos > 0)
    {
      // For example, "0\n..." gives 0 and decodes as a LoggedInResult, while "102\n..." decodes as
      // a MessageResult. A non-numeric prefix throws NumberFormatException.
      int status = Integer.parseInt(s.substring(0, pos));
      switch (status)
      {
        case LOGGEDIN:
        	return LoggedInResult.valueOf(s);
        // SPRACHE gets the same handling as the default branch.
        case SPRACHE:
                return MessageResult.valueOf(s);
        default:
        	return MessageResult.valueOf(s);
      }
    }
    else{
     throw new IllegalArgumentException("The Login-Server sent an invalid Result. Try the URL \"/tblogin\" to"+
        " verify that the server is installed and operates properly. Often this error"+
        " occurs because the JDBC connection could not be created.");
    }
  }

}
