package com.teldemex.tblogin.extern;

import javax.servlet.http.HttpServletRequest;

/** Anbindung externe Datenbank
 *  Dieses Interface muss implementiert werden, wenn gegen eine Datenquelle außerhalb
 *  von SIRON gelogged werden soll.
 **/
public interface ExternalLogin {
    /**
     * Attribute, die gezogen werden sollen
     */
    final static String EXT_TELEPHONE = "telNum";
    /**
     * Interface fields are implicitly public, static and final, so these keys are compile-time
     * constants copied into the classes that use them. Changing a value therefore takes effect
     * only after those classes are recompiled.
     */
    final static String EXT_FAX = "faxNum";
    final static String EXT_TITLE = "userTitle";
    final static String EXT_FIRST_NAME = "userFirstName";
    final static String EXT_LAST_NAME = "userLastName";
    final static String EXT_MAIL = "mailAddi";

    /**
     * Login mit externen Username und Password
     *
     * @param req
     * @param externId
     * @param pass
     * @return ExternalLoginOk, wenn das Passwort OK ist, sonst ein anderes ExternalLoginResult,
     * z.B. ExternalLoginRedirect, ExternalLoginSkip
     * @exception Exception
     */
    ExternalLoginResult loginExtern(HttpServletRequest req,
                                    String externId,
                                    char[] pass) throws Exception;

    /**
     * Login mit SSO Token
     *
     * @param req
     * @return ExternalLoginSkip, wenn das Passwort nicht direkt geprüft wird, sonst ein anderes
     * ExternalLoginResult, z.B. ExternalLoginRedirect
     * @throws Exception
     */
    ExternalLoginResult loginExternSSO(HttpServletRequest req) throws Exception;
}
