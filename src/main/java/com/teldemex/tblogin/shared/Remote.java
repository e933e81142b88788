package com.teldemex.tblogin.shared;

/**
 * Remote definitions for use with RPC
 */
public interface Remote
{
  /**
   * Servlet URL for remote login
   */
  public static final String LOGIN_CMD = "/login";

  /**
   * Servlet URL for extended remote login
   */
  public static final String EXTLOGIN_CMD = "/extlogin";
  
  /**
   * Servlet URL for checking a ticket
   */
  public static final String TICKET_CMD = "/ticket";
  
  /**
   * Servlet URL for changing a password
   */
  public static final String CHANGEPASS_CMD = "/changepass";
  
  /**
   * Servlet URL for extended changing a password
   */
  public static final String EXTCHANGEPASS_CMD = "/extchangepass";
  
  /**
   * Servlet URL for checking a password
   */
  public static final String CHECKPASSWORD_CMD = "/checkpass";  
  
  /**
   * Servlet URL for getting Sprache of a client
   */
  public static final String SPRACHE_CMD = "/sprache";  
}
