/*
 * Adds the name of the automatic-login cookie to GwgConnectProperties; it is read once from the
 * resource key tblogin.cookie.name.
 */
package com.teldemex.tblogin.client;

import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.tbutils.res.Resources;

public class TBLoginProperties extends GwgConnectProperties {
	/**
	 * Name of cookie for automatic login
	 */
	public final static String COOKIE_NAME = Resources.instance().getString("tblogin.cookie.name");
}
