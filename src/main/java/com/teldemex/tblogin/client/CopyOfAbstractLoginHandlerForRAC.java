/*
 * Runs a login flow in which subclasses supply the client id, app code, user id, password and
 * optional stylesheet URL, and doLogin always uses the service's plain login. The request is
 * stored first so the getters can read it, and the values go into the session's LoginViewHelper. A
 * blank client id is rejected when multiple.databases is on. Depending on the login status, the
 * cookie and session login are set or cleared, and the user is forwarded to the login or
 * change-password page or the application is started, optionally through a Zeidon ticket redirect.
 * setResult receives the result last.
 */
package com.teldemex.tblogin.client;

import com.teldemex.gwgconnect.AppCodeResources;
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
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

abstract class CopyOfAbstractLoginHandlerForRAC extends RequestHandler {

    static final String PARAM_USER_ID = "userId";
    static final String PARAM_PASSWORD = "password";
    static final String PARAM_APP_CODE = "appCode";
    static final String PARAM_CLIENT_ID = "clientId";

    /**
     * A successful login goes to the change-password page only when the changepasswd parameter has
     * this value.
     */
    private final static String CHANGEPASSWD = "change";

    /**
     * Assigned at the start of each handleRequest and read by getCssUrl, so it has to be set
     * before the getters run.
     */
    protected HttpServletRequest request;
    protected LoginController servlet;
    protected static final Logger logger = Logger.getLogger(LoginHandler.class);

    CopyOfAbstractLoginHandlerForRAC(LoginController servlet) {
        this.servlet = servlet;
    }

    /** Override action and set session attribute */
    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException {

        // Has to run before the getters, since getCssUrl reads the request through this field.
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
        // An empty or all-space URL gives an empty stylesheet; any other URL is escaped before it
        // goes into the single-quoted href, e.g. x'y becomes x&#39;y.
        if (cssUrl.trim().length() > 0) {
            lvh.setCssUrl("<link rel='stylesheet' type='text/css' href='" + escapeHtml(cssUrl) + "'>");
        } else {
            lvh.setCssUrl("");
        }

        Resources mdbResources = Resources.instance();
        boolean clientRequired = mdbResources.getOptionalBoolean("multiple.databases", false);
        // When multiple.databases is true and the client id is null or blank, no login is tried;
        // the message language is multiple.databases.language if configured, otherwise the JVM
        // default.
        if (clientRequired && (clientId == null || clientId.trim().length() == 0)) {
            String lang = mdbResources.getOptionalString("multiple.databases.language", null);
            Locale locale = null;
            if (lang != null) {
                IsoLocale isoLocale = Utils.getIsoLocaleFromTblng(lang, appCode);
                locale = LocaleHandler.determinIso639Locale(lang, isoLocale);
            }

            Resources resources = AppCodeResources.instance(locale != null ? locale
                    : Locale.getDefault(),
                CopyOfAbstractLoginHandlerForRAC.class, appCode);

            logger.info("DEFAULT");
            // Drops any existing cookie and session login so an earlier login does not outlive
            // this rejected request.
            removeCookie(response);
            removeTBLogin(request);
            lvh.setMessage(resources.getString("result.login.overall.missing.institut"));
            forward(request, response, servlet.getLoginJsp());
            // This return skips setResult, as does the denied password-change return further down.
            return;
        }
        Result res = doLogin(clientId, appCode, userId, password);

        switch (res.getStatus()) {
            case Result.LOGGEDIN:
                logger.info("LOGGEDIN");
                // These two calls come before the permission check, which takes the TBLogin from
                // the session.
                createCookie((LoggedInResult) res, request, response);
                createTBLogin((LoggedInResult) res, request);
                String changepasswd = request.getParameter("changepasswd");
                if (CHANGEPASSWD.equals(changepasswd)) {
                    // The permission check applies to app codes A and E only; other codes reach
                    // the change-password page without it.
                    if (appCode.equals("A") || appCode.equals("E")) {
                        TBLogin tbLogin = TBLogin.instance(request.getSession());
                        // If the user may not change the password, the fresh login is removed
                        // again and the login page gets a message with the user id in the language
                        // from the TBLogin.
                        if (!Permissions.canChangePwd(clientId, appCode, tbLogin)) {
                            removeCookie(response);
                            removeTBLogin(request);
                            IsoLocale isoLocale = Utils.getIsoLocaleFromTblng(tbLogin.getSprache(), appCode);
                            Locale loginLocale = LocaleHandler.determinIso639Locale(tbLogin.getSprache(), isoLocale);
                        	Resources resources = AppCodeResources.instance(loginLocale,
                                       CopyOfAbstractLoginHandlerForRAC.class, appCode);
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
                    // With tblogin.extendedLogin.zeidonweb set (default false), the Zeidon ticket
                    // redirect replaces the usual application start.
                    if (resources.getOptionalBoolean("tblogin.extendedLogin.zeidonweb", false))
                    	startZeidonApplication(request, response);
                    else
                    	startApplication(request, response);
                }
                break;
            // For an expired password the login is cleared and the change-password page shows the
            // service's message.
            case Result.LOGIN_PASSWORD_EXPIRED:
                logger.info("LOGIN_PASSWORD_EXPIRED");
                removeCookie(response);
                removeTBLogin(request);
                lvh.setMessage(res.getMessage());
                forward(request, response, servlet.getChangePasswordJsp());
                break;
            // Any status other than the two above goes back to the login page with the service's
            // message.
            default:
                logger.info("DEFAULT");
                removeCookie(response);
                removeTBLogin(request);
                lvh.setMessage(res.getMessage());
                forward(request, response, servlet.getLoginJsp());
                break;
        }
        // Reached from every switch branch, so every result except those of the early returns is
        // passed on.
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
                // Characters other than the five above are copied as they are, e.g. 1>0&x becomes
                // 1&gt;0&amp;x.
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Fetches a ticket for the current user from the Zeidon ticket servlet, sets it as the
     * ZeidonTicket cookie and redirects to the controller; when opening fails or the status is not
     * 200, it logs only and sends neither a redirect nor a forward.
     */
    private void startZeidonApplication(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final String ZEIDON_COOKIE = "ZeidonTicket";
        final String ZEIDON_SERVLET = "zticket";
        final String ZEIDONWEB = "/zeidonweb/";

        Resources resources = Resources.instance();

        // Both settings fall back to built-in defaults when they are missing.
        String zeidonServletUrl = resources.getOptionalString("ldap.zeidonServletUrl", "http://localhost:8080");
        String zeidonControllerServlet = resources.getOptionalString("ldap.zeidonController", "control/start");

        URLConnection connection = null;
        // The encrypted, URL-encoded user id is the only query parameter.
        String zeidonUrl = zeidonServletUrl + ZEIDONWEB + ZEIDON_SERVLET + "/?user=" + createEncryptedUser(getUserId());
        try {
            URL url = new URL(zeidonUrl);
            connection = url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
        }
        catch (IOException e) {
            logger.error("Error connecting to Zeidon Ticket Servlet: " + zeidonUrl, e);
            // Only failures while opening are caught; getResponseCode below performs the request,
            // and its IOException reaches the caller.
            return;
        }

        // This cast requires an HTTP or HTTPS server URL.
        HttpURLConnection hu = (HttpURLConnection) connection;
        int code = hu.getResponseCode();
        if (code != 200) {
            logger.error("Error in HTTP Response: " + code);
        }
        else {
            InputStream is = null;
            try {
                is = connection.getInputStream();
                // The full response body is used as the cookie value.
                String cookieText = readAsciiString(is);

                Cookie c = new Cookie(ZEIDON_COOKIE, cookieText);
                c.setPath("/");       // Matches everything
                c.setMaxAge(-1);      // Don't save cookie
                response.addCookie(c);
            }
            finally {
                if (is != null)
                    is.close();
            }

            // The redirect target is built from the server URL, the zeidonweb path and the
            // controller path, plus the query of the stored start request, e.g. /app/page?x=1 adds
            // ?x=1; a start request without ? adds nothing.
            StringBuffer targetURL = new StringBuffer(zeidonServletUrl).append(ZEIDONWEB).append(zeidonControllerServlet);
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
     * Encrypts the user id with Blowfish into a byte buffer, converts the bytes to text with
     * ApacheConverter and URL-encodes that text in UTF-8 for use in the query string.
     */
    private String createEncryptedUser(String user) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Blowfish.write(user, os, false);
        os.flush();
        return URLEncoder.encode(ApacheConverter.encode(os.toByteArray()), "UTF-8");
    }

    /**
     * Collects bytes in 1024-byte reads until read returns no more, then decodes them as UTF-8.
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
     * Always uses the plain login service call; subclasses can override it for a different login.
     */
    protected Result doLogin( String clientId, String appCode, String userId, String password ) throws SQLException, IOException 
    {
        LoginService service  = servlet.getLoginService();
        return service.login(clientId, appCode, userId, password);
    }
    
   
    /**
     * Called by handleRequest once the request field is set, so implementations may read request
     * parameters.
     */
    protected abstract String getClientId();

    protected abstract String getAppCode();

    protected abstract String getUserId();

    protected abstract String getPassword();

    /**
     * Gets the login result at the end of handleRequest, except after the two early returns.
     */
    protected abstract void setResult(Result res);

    /**
     * The returned value is trimmed by handleRequest, so it must not be null.
     */
    protected String getCssUrl() {
        return getParameter(request, "cssurl");
    }

}
