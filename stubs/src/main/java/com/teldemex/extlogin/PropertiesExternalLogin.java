package com.teldemex.extlogin;

import com.teldemex.tblogin.extern.ExternalLogin;
import com.teldemex.tblogin.extern.ExternalLoginMsg;
import com.teldemex.tblogin.extern.ExternalLoginMsgDlg;
import com.teldemex.tblogin.extern.ExternalLoginOk;
import com.teldemex.tblogin.extern.ExternalLoginResult;
import com.teldemex.tbutils.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for an external sign-in service (the ExternalLogin plug-in named by
 * tblogin.externalAPI.class). Users are read from the properties file named by the setting
 * extlogin.users (relative to tbeller.home), one line a user: id=password;client;role,role...
 */
public class PropertiesExternalLogin implements ExternalLogin {

	public ExternalLoginResult loginExtern(HttpServletRequest req, String externId, char[] pass) throws IOException {
		Resources res = Resources.instance();
		Properties users = new Properties();
		InputStream in = new FileInputStream(new File(res.getHomeDir(), res.getString("extlogin.users")));
		try {
			users.load(in);
		} finally {
			in.close();
		}
		String entry = users.getProperty(externId);
		String[] fields = entry == null ? null : entry.split(";", 3);
		if (fields == null || !fields[0].equals(new String(pass))) {
			ExternalLoginMsg msg = new ExternalLoginMsg();
			msg.setMessage("External login refused for " + externId + ".");
			return msg;
		}
		ExternalLoginOk ok = new ExternalLoginOk();
		ok.setUser(externId);
		ok.setClientId(fields[1]);
		ok.setRoles(fields[2].replace(',', '\t'));
		return ok;
	}

	/** There is no single sign-on token here: the login page asks for the credentials. */
	public ExternalLoginResult loginExternSSO(HttpServletRequest req) {
		ExternalLoginMsgDlg dlg = new ExternalLoginMsgDlg();
		dlg.setMessage("Please log in with your external account.");
		return dlg;
	}
}
