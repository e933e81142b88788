/*
 * Runs the shared login flow, with subclasses supplying the client id, app code, user id, password
 * and optional stylesheet URL. handleRequest first stores the request so those getters can read
 * it, then copies the values into the session's LoginViewHelper. When the multiple.databases
 * setting is on, it refuses a blank client id. It then calls doLogin and, depending on the result
 * status, sets or clears the login cookie and session login. After that it forwards to the login
 * or change-password page, or starts the application, optionally through a ticket fetched from a
 * Zeidon web server.
 */
package com.teldemex.tblogin.client;

import com.teldemex.gwgconnect.AppCodeResources;
import com.teldemex.gwgconnect.Release;
import com.teldemex.tblogin.core.LoginHistoryConst;
import com.teldemex.tblogin.shared.LoggedInResult;
import com.teldemex.tblogin.shared.LoginService;
import com.teldemex.tblogin.shared.Permissions;
import com.teldemex.tblogin.shared.Result;
import com.teldemex.tblogin.shared.Utils;
import com.teldemex.tbutils.crypt.Blowfish;
import com.teldemex.tbutils.http.ApacheConverter;
import com.teldemex.tbutils.locale.IsoLocale;
import com.teldemex.tbutils.locale.LocaleHandler;
import com.teldemex.tbutils.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

abstract class AbstractLoginHandler extends RequestHandler {

    static final String PARAM_USER_ID = "userId";
    static final String PARAM_PASSWORD = "password";
    static final String PARAM_APP_CODE = "appCode";
    static final String PARAM_CLIENT_ID = "clientId";

    /**
     * Value the changepasswd request parameter must have for a successful login to go to the
     * change-password page instead of starting the application.
     */
    private final static String CHANGEPASSWD = "change";

    /**
     * Set at the start of every handleRequest call and read by getCssUrl, so it must be assigned
     * before any getter runs.
     */
    protected HttpServletRequest request;
    protected LoginController servlet;
    protected static final Logger logger = Logger.getLogger(LoginHandler.class);

    AbstractLoginHandler(LoginController servlet) {
        this.servlet = servlet;
    }

    /** Override action and set session attribute */
    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException {

        // Must come first: getCssUrl reads this field, and the getters below run right after it.
        this.request = request;

        logger.info(null);
        String clientId = getClientId();
        String appCode = getAppCode();
        String userId = getUserId();
        String password = getPassword();
        String cssUrl = getCssUrl();

        LoginViewHelper lvh = LoginViewHelper.instance(request.getSession());
        lvh.setClientId(clientId);
        lvh.setUserId(userId);
        lvh.setPassword(password);
        // A blank URL leaves the stylesheet empty; otherwise the URL is escaped so a quote in it
        // cannot end the href attribute, e.g. a'b becomes a&#39;b.
        if (cssUrl.trim().length() > 0) {
            lvh.setCssUrl("<link rel='stylesheet' type='text/css' href='" + escapeHtml(cssUrl) + "'>");
        } else {
            lvh.setCssUrl("");
        }

        Resources mdbResources = Resources.instance();
        boolean clientRequired = mdbResources.getOptionalBoolean("multiple.databases", false);
        // With multiple.databases on, a client id that is null, empty or only spaces stops the
        // flow before any login attempt; the message uses the configured
        // multiple.databases.language when set, else the JVM default locale.
        if (clientRequired && (clientId == null || clientId.trim().length() == 0)) {
            String lang = mdbResources.getOptionalString("multiple.databases.language", null);
            Locale locale = null;
            if (lang != null) {
                IsoLocale isoLocale = Utils.getIsoLocaleFromTblng(lang, appCode);
                locale = LocaleHandler.determinIso639Locale(lang, isoLocale);
            }

            Resources resources = AppCodeResources.instance(locale != null ? locale
                    : Locale.getDefault(), AbstractLoginHandler.class, appCode);

            logger.info("DEFAULT");
            // Clears any earlier cookie and session login so no previous login survives this
            // rejected request.
            removeCookie(response);
            removeTBLogin(request);
            lvh.setMessage(resources.getString("result.login.overall.missing.institut"));
            forward(request, response, servlet.getLoginJsp());
            // Returns without calling setResult, as does the denied password-change path below.
            return;
        }
        Result res = doLogin(clientId, appCode, userId, password);
        switch (res.getStatus()) {
            case Result.LOGGEDIN:
                logger.info("LOGGEDIN");
                // Cookie and session login are created before the password-change check, because
                // that check reads the TBLogin from the session.
                createCookie((LoggedInResult) res, request, response);
                createTBLogin((LoggedInResult) res, request);
                String changepasswd = request.getParameter("changepasswd");
                if (CHANGEPASSWD.equals(changepasswd)) {
                    // Only app codes A and E are checked for permission; any other code goes
                    // straight to the change-password page.
                    if (appCode.equals("A") || appCode.equals("E")) {
                        TBLogin tbLogin = TBLogin.instance(request.getSession());
                        // On a failed permission check the login just made is undone, and the
                        // login page shows a message built from the user id in the language stored
                        // on the TBLogin.
                        if (!Permissions.canChangePwd(clientId, appCode, tbLogin)) {
                            removeCookie(response);
                            removeTBLogin(request);
                            IsoLocale isoLocale = Utils
                                    .getIsoLocaleFromTblng(tbLogin.getSprache(), appCode);
                            Locale loginLocale = LocaleHandler
                                    .determinIso639Locale(tbLogin.getSprache(), isoLocale);
                            Resources resources = AppCodeResources.instance(loginLocale,
                                    AbstractLoginHandler.class, appCode);
                            String msg = resources.getString("tblogin.change.pwdchange", userId);
                            lvh.setMessage(msg);

                            forward(request, response, servlet.getLoginJsp());
                            return;
                        }
                    }
                    lvh.setMessage("");
                    forward(request, response, servlet.getChangePasswordJsp());
                } else {
                    lvh.setMessage("");

                    Resources resources = Resources.instance();
                    // The tblogin.extendedLogin.zeidonweb setting, off by default, picks the
                    // Zeidon ticket redirect over the normal application start.
                    if (resources.getOptionalBoolean("tblogin.extendedLogin.zeidonweb", false))
                        startZeidonApplication(request, response);
                    else
                        startApplication(request, response);
                }
                break;
            // An expired password clears the login and sends the user to the change-password page
            // with the service's message.
            case Result.LOGIN_PASSWORD_EXPIRED:
                logger.info("LOGIN_PASSWORD_EXPIRED");
                removeCookie(response);
                removeTBLogin(request);
                lvh.setMessage(res.getMessage());
                forward(request, response, servlet.getChangePasswordJsp());
                break;
            // Every other status returns to the login page with the service's message.
            default:
                logger.info("DEFAULT");
                removeCookie(response);
                removeTBLogin(request);
                lvh.setMessage(res.getMessage());
                forward(request, response, servlet.getLoginJsp());
                break;
        }
        // Runs after each switch branch, so setResult sees every result that got past the two
        // early returns.
        setResult(res);
    }

    /** Escapes characters that would break out of an HTML attribute. */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&#39;"); break;
                case '"': sb.append("&quot;"); break;
                // Other characters pass through unchanged, e.g. a<b"c becomes a&lt;b&quot;c.
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Asks the Zeidon ticket servlet for a ticket for the current user, stores it in a
     * ZeidonTicket cookie and redirects to the Zeidon controller; if the connection cannot be
     * opened or the status is not 200, it only logs, and the response gets no redirect or forward.
     */
    private void startZeidonApplication(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        final String ZEIDON_COOKIE = "ZeidonTicket";
        final String ZEIDON_SERVLET = "zticket";
        final String ZEIDONWEB = "/zeidonweb/";

        Resources resources = Resources.instance();
        // Both settings have built-in defaults, so the method also runs without configuration.
        String zeidonServletUrl = resources.getOptionalString("ldap.zeidonServletUrl",
                "http://localhost:8080");
        String zeidonControllerServlet = resources.getOptionalString("ldap.zeidonController",
                "control/start");

        URLConnection connection = null;
        // The user id is encrypted and URL-encoded before it goes into the query string.
        String zeidonUrl = zeidonServletUrl + ZEIDONWEB + ZEIDON_SERVLET + "/?user="
                + createEncryptedUser(getUserId());
        try {
            URL url = new URL(zeidonUrl);
            connection = url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
        } catch (IOException e) {
            logger.error("Error connecting to Zeidon Ticket Servlet: " + zeidonUrl, e);
            // Only opening the connection is caught here; the request itself is sent by
            // getResponseCode below, and its IOException goes to the caller.
            return;
        }

        // The cast holds only for HTTP or HTTPS URLs, so the configured server URL must use one of
        // these schemes.
        HttpURLConnection hu = (HttpURLConnection) connection;
        int code = hu.getResponseCode();
        if (code != 200) {
            logger.error("Error in HTTP Response: " + code);
        } else {
            InputStream is = null;
            try {
                is = connection.getInputStream();
                // The whole response body becomes the cookie value.
                String cookieText = readAsciiString(is);

                Cookie c = new Cookie(ZEIDON_COOKIE, cookieText);
                c.setPath("/"); // Matches everything
                c.setMaxAge(-1); // Don't save cookie
                response.addCookie(c);
            } finally {
                if (is != null)
                    is.close();
            }

            // The target is the server URL plus the zeidonweb path plus the controller path,
            // followed by the query of the stored start request, e.g. a start request
            // /app/page?x=1 adds ?x=1, while one without ? adds nothing.
            StringBuffer targetURL = new StringBuffer(zeidonServletUrl).append(ZEIDONWEB)
                    .append(zeidonControllerServlet);
            LoginViewHelper lvh = LoginViewHelper.instance(request.getSession());
            String pageUri = lvh.getStartRequest();
            if (pageUri != null) {
                int parmStart = pageUri.indexOf("?");
                if (parmStart != -1)
                    targetURL.append(pageUri.substring(parmStart));
            }

            logger.info("Target URL: " + targetURL.toString());
            response.sendRedirect(targetURL.toString());
        }
    }

    /**
     * Writes the user id through Blowfish into memory, turns the bytes into text with
     * ApacheConverter and URL-encodes that text as UTF-8 so it fits in a query parameter.
     */
    private String createEncryptedUser(String user) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Blowfish.write(user, os, false);
        os.flush();
        return URLEncoder.encode(ApacheConverter.encode(os.toByteArray()), "UTF-8");
    }

    /**
     * Reads until read reports no more bytes, then decodes all collected bytes as UTF-8.
     */
    private String readAsciiString(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) > 0) {
            bos.write(buffer, 0, len);
        }

        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * A ZeidonLoginHandler instance gets an extended login with a map carrying the login context
     * for this app code and an internal-login flag; every other handler uses the plain login,
     * unless it overrides this method.
     */
    protected Result doLogin(String clientId, String appCode, String userId, String password)
            throws SQLException, IOException {
        LoginService service = servlet.getLoginService();
        if (this instanceof ZeidonLoginHandler) {
            HashMap map = new HashMap();
            map.put("TBLOGIN_LOGIN_CONTEXT", LoginHistoryConst.getLoginContextJava(appCode, new Release("101201")));
            map.put("TBLOGIN_LOGIN_INTERNAL", "true");
            return service.extLogin(clientId, appCode, userId, password, true, true, true, true, null, false,
                    null, map);
        }
        return service.login(clientId, appCode, userId, password);
    }

    /**
     * Called by handleRequest after the request field is set, so implementations may read request
     * parameters.
     */
    protected abstract String getClientId();

    protected abstract String getAppCode();

    protected abstract String getUserId();

    protected abstract String getPassword();

    /**
     * Receives the login result at the end of handleRequest, but not on the two early returns.
     */
    protected abstract void setResult(Result res);

    /**
     * handleRequest calls trim on this value, so it must not be null.
     */
    protected String getCssUrl() {
        return getParameter(request, "cssurl");
    }

}
