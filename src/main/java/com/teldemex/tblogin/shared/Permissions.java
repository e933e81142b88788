/*
 * Decides whether a user may change the password by checking for a role whose name depends on the
 * release found for the client and application code.
 */
package com.teldemex.tblogin.shared;

import com.teldemex.gwgconnect.Release;
import com.teldemex.tblogin.client.TBLogin;

import org.apache.log4j.Logger;

public class Permissions {
	protected static final Logger logger = Logger.getLogger(Permissions.class);

    public static boolean canChangePwd(String clientId, String appCode, TBLogin tbLogin) {
    	Release r = Utils.getRelease(clientId, appCode);
    	String pwdChangeWrite = "Menu/W"; 
    	// Releases for which is1012xx is true need the role MenuD/W; all others need Menu/W.
    	if (r.is1012xx()) {
    		pwdChangeWrite = "MenuD/W";
    	}  
    	if (tbLogin.isUserInRole(pwdChangeWrite))
    		return true;
    	else
    		return false;
    }
}
