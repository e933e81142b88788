/*
 * Supplies the LDAP login page with its title, image paths and error text from Resources. Image
 * paths are prefixed with contextPath, which stays "/" until setContextPath is called.
 */
package com.teldemex.tblogin.client;

import com.teldemex.tbutils.res.Resources;

/**
 * Backing bean for the LDAP login page.
 */
public class LdapViewHelper {

	Resources res;
	String contextPath;
	
	public LdapViewHelper() {
		res = Resources.instance();
		contextPath = "/";
	}
	
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getContextPath() {
		return contextPath;
	}
	
	public String getPageTitle() {
		return res.getString("tblogin.title");
	}
	
	public String getBackground(){
		return contextPath + res.getString("tblogin.background");
	}
	
	public String getLogo(){
		return contextPath + res.getString("tblogin.logo");
	}
	
	public String getLoginTitle() {
		return res.getString("tblogin.login.title");
	}
	
	public String getError(){
		// The English text is used when the resource key is not defined.
		return res.getOptionalString("tblogin.ldap.login.error", "Authentication ERROR: wrong username or password please try again.");
	}
}
