/*
 * Implements LoginService by sending each call over HTTP. Every method turns its arguments into
 * name/value pairs for call, which builds a URL-encoded UTF-8 form body, POSTs it to the command
 * path resolved against baseUrl, and parses the whole answer with Result.valueOf. The ext variants
 * pack their arguments into a parameter object and send it as one serialized "param" field.
 * setCallContext changes shared state: once set, the context is sent with every later call.
 */
package com.teldemex.tblogin.client;

import com.teldemex.tblogin.core.OneLineSerializer;
import com.teldemex.tblogin.shared.ExtChangePasswordParam;
import com.teldemex.tblogin.shared.ExtLoginParam;
import com.teldemex.tblogin.shared.LoginService;
import com.teldemex.tblogin.shared.Remote;
import com.teldemex.tblogin.shared.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * LoginService over HTTP: each call is a form POST to the login server (RemoteLoginServlet),
 * whose answer is a serialized Result.
 */
class RemoteLoginClient implements LoginService {
	private static final Logger logger = Logger.getLogger(RemoteLoginClient.class);
	private final String uri;
	private final URL baseUrl;
	private final Map<String, String> headers;
	/**
	 * Not final: null means no callContext field is sent.
	 */
	private String callContext;

	RemoteLoginClient(String uri, URL baseUrl, Map<String, String> headers) {
		this.uri = uri;
		this.baseUrl = baseUrl;
		this.headers = headers;
	}

	/**
	 * nameValues alternates name and value; a trailing name without a value is ignored by the loop
	 * condition.
	 */
	private Result call(String cmd, String... nameValues) throws IOException {
		StringBuffer body = new StringBuffer();
		if (callContext != null)
			body.append("callContext=").append(URLEncoder.encode(callContext, "UTF-8"));
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			// Null values are left out entirely, e.g. checkPassword with lang null sends no lang
			// field, and the servlet's getParameter then returns null for it.
			if (nameValues[i + 1] == null)
				continue;
			if (body.length() > 0)
				body.append('&');
			body.append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		}
		// uri plus command is resolved against baseUrl by java.net.URL rules: a path starting with
		// '/' replaces baseUrl's whole path, otherwise it replaces its last segment.
		URL url = new URL(baseUrl, uri + cmd);
		if (logger.isInfoEnabled())
			logger.info("calling " + url);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		// The configured headers are set first, so the Content-Type below replaces any
		// Content-Type among them.
		for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> h = it.next();
			con.setRequestProperty(h.getKey(), h.getValue());
		}
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// The body must be written before getInputStream, which sends the request and waits for
		// the answer.
		OutputStream os = con.getOutputStream();
		try {
			os.write(body.toString().getBytes("UTF-8"));
		} finally {
			os.close();
		}
		// For an HTTP error status HttpURLConnection throws IOException here, so such answers
		// reach the caller as an exception, not as a Result.
		InputStream is = con.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// The whole answer is buffered before decoding, so a multi-byte UTF-8 character split
			// across reads is decoded intact.
			while ((len = is.read(buffer)) > 0)
				bos.write(buffer, 0, len);
			return Result.valueOf(new String(bos.toByteArray(), "UTF-8"));
		} finally {
			is.close();
		}
	}

	public Result login(String clientId, String appCode, String userId, String plainPassword) throws IOException {
		return call(Remote.LOGIN_CMD, "clientId", clientId, "appCode", appCode, "userId", userId,
				"password", plainPassword);
	}

	public Result extLogin(String clientId, String appCode, String userId, String plainPassword,
			boolean checkPassword, boolean checkGesperrt, boolean checkExpired, boolean checkInstitut,
			String lang, boolean ldapLogin, String rollen, HashMap additionalValues) throws IOException {
		ExtLoginParam p = new ExtLoginParam();
		p.setClientId(clientId);
		p.setAppCode(appCode);
		p.setUserId(userId);
		p.setPlainPassword(plainPassword);
		p.setCheckPassword(checkPassword);
		p.setCheckGesperrt(checkGesperrt);
		p.setCheckExpired(checkExpired);
		p.setCheckInstitut(checkInstitut);
		p.setLang(lang);
		p.setLdapLogin(ldapLogin);
		p.setRollen(rollen);
		p.setAdditionalValues(additionalValues);
		// Delegates to the parameter-object variant, so both overloads send the same request.
		return extLogin(p);
	}

	public Result extLogin(ExtLoginParam par) throws IOException {
		return call(Remote.EXTLOGIN_CMD, "param", OneLineSerializer.serialize(par));
	}

	public Result changePassword(String clientId, String appCode, String userId, String plainOldPassword,
			String plainNewPassword1, String plainNewPassword2) throws IOException {
		return call(Remote.CHANGEPASS_CMD, "clientId", clientId, "appCode", appCode, "userId", userId,
				"oldPassword", plainOldPassword, "newPassword1", plainNewPassword1, "newPassword2", plainNewPassword2);
	}

	public Result extChangePassword(String clientId, String appCode, String userId, String plainOldPassword,
			String plainNewPassword1, String plainNewPassword2, boolean checkPassword, boolean checkGesperrt,
			boolean checkExpired, boolean checkInstitut, boolean checkZyklus, String lang) throws IOException {
		ExtChangePasswordParam p = new ExtChangePasswordParam();
		p.setClientId(clientId);
		p.setAppCode(appCode);
		p.setUserId(userId);
		p.setPlainOldPassword(plainOldPassword);
		p.setPlainNewPassword1(plainNewPassword1);
		p.setPlainNewPassword2(plainNewPassword2);
		p.setCheckPassword(checkPassword);
		p.setCheckGesperrt(checkGesperrt);
		p.setCheckExpired(checkExpired);
		p.setCheckInstitut(checkInstitut);
		p.setCheckZyklus(checkZyklus);
		p.setLang(lang);
		return extChangePassword(p);
	}

	public Result extChangePassword(ExtChangePasswordParam par) throws IOException {
		return call(Remote.EXTCHANGEPASS_CMD, "param", OneLineSerializer.serialize(par));
	}

	public Result checkPassword(String clientId, String appCode, String plainNewPassword1,
			String plainNewPassword2, String lang) throws IOException {
		return call(Remote.CHECKPASSWORD_CMD, "clientId", clientId, "appCode", appCode,
				"newPassword1", plainNewPassword1, "newPassword2", plainNewPassword2, "lang", lang);
	}

	/** The server answers a Result of status SPRACHE whose message is the locale. */
	public Locale getLocale(String appCode) throws IOException {
		// Splits the language, country and variant: "de_CH" gives Locale("de", "CH", ""), "de"
		// gives Locale("de", "", ""); the limit 3 keeps any further underscores in the variant.
		String[] parts = call(Remote.SPRACHE_CMD, "appCode", appCode).getMessage().split("_", 3);
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}

	public void setCallContext(String callContext) {
		this.callContext = callContext;
	}

	public Result ssiLogin(String ticket, String appCode) throws IOException {
		return call(Remote.TICKET_CMD, "ticket", ticket, "appCode", appCode);
	}
}
