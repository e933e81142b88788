/*
 * Handles a login whose parameters arrive as one hex-encoded, Blowfish-encrypted "zparams" request
 * value. parseUrl turns it into a map of tab-separated name=value pairs, stores the app code,
 * client id, user id, password and target, and pushes c_/i_ prefixed entries into the session's
 * SessionParamPool. It then checks the embedded timestamp against the current time. Only when both
 * steps succeed does handleRequest record the target as start request and pass control to
 * AbstractLoginHandler, which reads the stored values through the getters. On failure a message is
 * set and the login JSP is shown instead.
 */
package com.teldemex.tblogin.client;

import com.teldemex.gwgconnect.ClientNotFoundException;
import com.teldemex.tblogin.core.DAOFactory;
import com.teldemex.tblogin.core.DAOFactoryFinder;
import com.teldemex.tblogin.core.LoginHistoryDAO;
import com.teldemex.tblogin.core.LoginHistoryEntry;
import com.teldemex.tblogin.core.PasswordSettings;
import com.teldemex.tblogin.gwg.GwgDaoFactoryFinder;
import com.teldemex.tblogin.shared.Result;
import com.teldemex.tbutils.crypt.Blowfish;
import com.teldemex.tbutils.http.HexConverter;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.testenv.Environment;
import com.teldemex.wcf.controller.RequestFilter;
import com.teldemex.wcf.param.SessionParam;
import com.teldemex.wcf.param.SessionParamPool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZeidonLoginHandler extends AbstractLoginHandler {

	private static final String GWNFREID = "GWNFREID";

	/**
	 * Kept so that parseUrl and checkTime can forward to the login page.
	 */
	HttpServletResponse response;

	/**
	 * Filled by parseUrl; each stays null when its parameter is missing from the decoded map.
	 */
	private String appCode;
	private String clientId;
	private String userId;
	private String password;
	private String target;

	ZeidonLoginHandler(LoginController servlet) {
		super(servlet);
	}

	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException, SQLException {

		// Both must be set before parseUrl, which reads the request and forwards through the
		// response.
		this.request = request;
		this.response = response;
		// Parameter der URL verarbeiten
		if (parseUrl()) {
			LoginViewHelper lvh = LoginViewHelper.instance(request.getSession());
			lvh.setStartRequest(request.getContextPath() + target);
			RequestFilter.setSessionIsNew(request.getSession(), false);
			super.handleRequest(request, response);
		}
	}

	private boolean parseUrl() throws IOException, ServletException {
		// zparams Parameter wird erwartet
		String zParams = request.getParameter("zparams");
		// With no zparams, the login page is shown with a no-parameter message, and false stops
		// handleRequest from logging in.
		if (zParams == null) {
			// Fehler, wenn nicht vorhanden
			Resources res = Resources.instance(LoginServiceFactory.class);
			LoginViewHelper lvh = LoginViewHelper.instance(request.getSession());
			lvh.setMessage(res.getString("tblogin.error.noparam"));
			forward(request, response, servlet.getLoginJsp());
			return false;
		}

		// Parameter sind blowfish verschlüsselt
		// HEX String zunächst entschlüssen und in java Map Parameter schreiben
		ByteArrayInputStream bais = new ByteArrayInputStream(HexConverter.hexStringToByte(zParams));
		// Blowfish.read turns the hex-decoded bytes into the plain text that splitParams splits.
		String plainParams = Blowfish.read(bais);
		Map<String, String> paramMap = splitParams(plainParams);

		// Einzelne Parameter als String holen

		String paramAppCode = paramMap.get("appcode");
		appCode = paramAppCode != null ? paramAppCode.toString() : null;

		String paramDbName = paramMap.get("dbname");
		if (paramDbName == null) {
			// "dbname" takes precedence; "clientid" is used only when dbname is absent.
			paramDbName = paramMap.get("clientid");
		}
		clientId = paramDbName != null ? paramDbName.toString() : null;

		String paramUserId = paramMap.get("userid");
		userId = paramUserId != null ? paramUserId.toString() : null;

		String paramPass = paramMap.get("password");
		password = paramPass != null ? paramPass.toString() : null;

		String paramTarget = paramMap.get("target");
		target = paramTarget != null ? paramTarget.toString() : null;

		// Alle anderen Parameter, die nicht als SessionParam festgezurt sind,
		// werden
		// als user Parameter behandelt
		setUserParams(paramMap);

		// setUserParams has already filled the session param pool at this point, even if the
		// timestamp check below rejects the request.
		String paramTimestamp = paramMap.get("timestamp");
		String timestamp = paramTimestamp != null ? paramTimestamp.toString() : null;

		return checkTime(timestamp);
	}

	private boolean checkTime(String timestamp) throws IOException, ServletException {
		Resources res = Resources.instance(LoginServiceFactory.class);
		// The allowed clock difference in seconds and the timestamp pattern both come from the
		// resources.
		int delay = res.getInteger("tblogin.timeout.sec");
		DateFormat df = new SimpleDateFormat(res.getString("tblogin.timeout.datepattern"));
		GregorianCalendar gc = new GregorianCalendar();
		long java_now = gc.getTimeInMillis();
		try {
			// A missing timestamp is replaced by a fixed literal; any parse failure sets the time
			// to 0 ms, the epoch.
			if (timestamp != null)
				gc.setTime(df.parse(timestamp));
			else
				gc.setTime(df.parse("19710101000000000"));
		} catch (ParseException e) {
			logger.error("Wrong timestamp format", e);
			gc.setTimeInMillis(0L);
		}

		// In a test environment the reference time may be replaced by a date read from the file
		// named by GWNFREID.
		if (Environment.isTest())
			java_now = getGwnFreidDate(java_now);

		long zeidon_now = gc.getTimeInMillis();

		// The window is symmetric: with a delay of 60, timestamps up to 60000 ms before or after
		// the reference time pass, and anything further is a timeout.
		if (Math.abs(java_now - zeidon_now) > delay * 1000) {
			// Fehler: Timeout
			LoginViewHelper lvh = LoginViewHelper.instance(request.getSession());
			lvh.setMessage(res.getString("tblogin.error.timeout"));
			// The history entry uses the reference time, which in a test environment may be the
			// date from the file.
			saveLoginHistory(java_now, request.getRemoteAddr(), request.getRemoteHost()); // Fehlgeschlagene
																							// ZParams
			forward(request, response, servlet.getLoginJsp());

			// Nach dem Absenden des Logins wird auf die ursprünglich gewünschte
			// Seite redirected
			RequestFilter.setSessionIsNew(request.getSession(), false);
			lvh.setStartRequest(request.getContextPath() + target);
			return false;
		}
		return true;
	}

	private void saveLoginHistory(long java_now, String remoteAddr, String remoteHost) {
		DAOFactoryFinder dff = new GwgDaoFactoryFinder();
		try {
			// Depends on clientId and appCode from parseUrl. Lookup and database errors are only
			// logged, so the timeout page is still shown.
			DAOFactory df = dff.findFactory(clientId, appCode);
			PasswordSettings settings = df.getPasswordSettingsDAO().findPasswordSettings();

			if (settings.isLoginHistAktiv()) {
				LoginHistoryDAO dao = df.getLoginHistoryDAO(settings);
				dao.saveLoginHistory(getEntry(java_now, remoteAddr, remoteHost));
			}
		} catch (ClientNotFoundException e) { // Problem
			logger.error(null, e);
		} catch (SQLException e) { // Problem
			logger.error(null, e);
		}
	}

	private LoginHistoryEntry getEntry(long java_now, String remoteAddr, String remoteHost) {
		LoginHistoryEntry entry = new LoginHistoryEntry();
		// User number, check flag and client id stay null; the attempt is identified by login
		// name, client IP and host, app code and time.
		entry.setAction("login");
		entry.setBenutzerNr(null);
		entry.setBenGeprueft(null);
		entry.setClientId(null);
		entry.setClientIp(remoteAddr);
		entry.setClientHost(remoteHost);
		entry.setKontext("Zeidon");
		entry.setProdkuerzel(appCode);
		entry.setResult("wrong_session");
		// Formats the time down to milliseconds as 17 digits.
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		entry.setTimestamp(df.format(new Date(java_now)));
		entry.setLoginName(userId);
		return entry;
	}

	/**
	 * Reads the file named by the GWNFREID environment variable and parses each line as
	 * dd.MM.yyyy; unparseable lines are skipped and the last valid line wins. If the variable is
	 * unset, the file is missing or reading fails, the time found so far is returned.
	 */
	private long getGwnFreidDate(long java_now) {
		String gwnfreidFilename = System.getenv(GWNFREID);
		if (gwnfreidFilename != null) {
			File gwnfreid = new File(gwnfreidFilename);
			if (gwnfreid.exists()) {
				BufferedReader in;
				try {
					in = new BufferedReader(new FileReader(gwnfreid));
					String str;
					while ((str = in.readLine()) != null) {
						DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
						GregorianCalendar gc = new GregorianCalendar();
						try {
							gc.setTime(df.parse(str));
							// Seconds and milliseconds remain zero from the parse, so the time is
							// 11:11:00.000 on that day.
							gc.set(GregorianCalendar.HOUR_OF_DAY, 11);
							gc.set(GregorianCalendar.MINUTE, 11);
							java_now = gc.getTimeInMillis();
						} catch (ParseException e) {
						}
					}
					in.close();
				} catch (IOException e) {
					return java_now;
				}
			}
		}
		return java_now;
	}

	/**
	 * Alle Parameter, die einen session param kodiert haben, werden zu diesem
	 * transformiert und in die session param pool geschrieben.
	 * 
	 * @param paramMap
	 *            Alle Parameter dieses URL Calls
	 */
	private void setUserParams(Map<String, String> paramMap) {
		SessionParamPool pool = SessionParamPool.instance(request.getSession());
		Iterator<Map.Entry<String, String>> it = paramMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> me = it.next();
			String key = me.getKey().toString();
			String value = me.getValue().toString();

			// Alle Parameter mit sessionparam praefix XX_paramName behandeln
			if (key.indexOf("_") == 1) {
				SessionParam sp = new SessionParam();
				sp.setName(key.substring(2));
				// C_ Prefix: Parameter is String
				if (key.startsWith("c")) {
					sp.setSqlValue(value);
					// I_ Prefix: Parameter is Integer
				} else if (key.startsWith("i")) {
					// A non-numeric value throws NumberFormatException, which leaves this method
					// and parseUrl.
					sp.setSqlValue(new Integer(Integer.parseInt(value)));
				} else {
					// Parameter ignorieren, Fehler ins Log
					logger.warn("Invalid param: " + key + "=" + value);
					continue;
				}
				pool.setParam(sp);
			}

		}
	}

	/**
	 * Erzeugt eine java Map mit den Parametern zu uebergebenen String. Ein
	 * Parameter hat die Form parameterName=parameterValue. Parameter werden
	 * durch Tabulator getrennt.
	 * 
	 * @param params
	 * @return
	 */
	private Map<String, String> splitParams(String params) {
		HashMap<String, String> ret = new HashMap<String, String>();
		StringTokenizer tok = new StringTokenizer(params, "\t");
		while (tok.hasMoreTokens()) {
			String param = tok.nextToken();
			int idx = -1;
			// idx > 0 requires a non-empty name, so "=x" and "abc" are logged and dropped. The
			// value may be empty or contain further '=', so "a=b=c" maps a to "b=c". A repeated
			// name keeps its last value.
			if ((idx = param.indexOf("=")) > 0) {
				ret.put(param.substring(0, idx), param.substring(idx + 1));
			} else {
				logger.warn("Invalid param: " + param);
			}
		}
		return ret;
	}

	/**
	 * These getters hand the parsed values to AbstractLoginHandler, which performs the actual
	 * login.
	 */
	@Override
	protected String getAppCode() {
		return appCode;
	}

	@Override
	protected String getClientId() {
		return clientId;
	}

	@Override
	protected String getPassword() {
		return password;
	}

	@Override
	protected String getUserId() {
		return userId;
	}

	@Override
	protected void setResult(Result res) {
		// nothing
	}

}
