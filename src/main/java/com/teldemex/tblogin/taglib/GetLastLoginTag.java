/*
 * JSP tag that writes a JavaScript block showing the user's last successful login (time, context,
 * host, IP) and the count of failed attempts. doStartTag finds the DAO factory and password
 * settings for the session's client and stores them in fields, and replaceVars and getUserNr then
 * read those fields, so they depend on doStartTag having run first. The template is chosen by
 * newDesign, and its placeholders are filled from the login history and from localized resource
 * strings. When no history entry is found, an "empty" template is filled with dashes instead.
 */
package com.teldemex.tblogin.taglib;

import com.teldemex.gwgconnect.ClientNotFoundException;
import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.tblogin.client.LoginViewHelper;
import com.teldemex.tblogin.client.TBLogin;
import com.teldemex.tblogin.core.DAOFactory;
import com.teldemex.tblogin.core.DAOFactoryFinder;
import com.teldemex.tblogin.core.LoginHistoryConst;
import com.teldemex.tblogin.core.LoginHistoryDAO;
import com.teldemex.tblogin.core.LoginHistoryEntry;
import com.teldemex.tblogin.core.PasswordSettings;
import com.teldemex.tblogin.core.User;
import com.teldemex.tblogin.core.UserDAO;
import com.teldemex.tblogin.gwg.GwgDaoFactoryFinder;
import com.teldemex.tbutils.locale.LocaleHandler;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.wcf.controller.MultiPartEnabledRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * Custom tag to get information about the last login and the failed
 * attempts since then.
 * 
 * 
 */
public class GetLastLoginTag extends TagSupport {
    
    /**
     * log4j category.
     */
    private static final Logger logger = Logger.getLogger(GetLastLoginTag.class);

    private static final long serialVersionUID = -1070944789849172745L;

    /**
     * Use the _tdi templates instead of the default ones.
     */
    private boolean newDesign = false;
    
    /**
     * Both are set in doStartTag and read by replaceVars and getUserNr; init does not clear them.
     */
    private PasswordSettings settings;
    private DAOFactory df;

    /**
     * Creates new last login tag.
     */
    public GetLastLoginTag() {
        super();
        init();
    }

    /**
     * @see javax.servlet.jsp.tagext.Tag#release()
     */
    @Override
    public void release() {
        init();
        super.release();
    }

    /**
     * resets this tag
     */
    private void init() {
    }

    /**
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    @Override
    public int doStartTag() throws JspException {
        DAOFactoryFinder dff = new GwgDaoFactoryFinder();
        try {
            LoginViewHelper lvh = LoginViewHelper.instance(pageContext.getSession());
            df = dff.findFactory(lvh.getClientId(), GwgConnectProperties.getAppCode());
            settings = df.getPasswordSettingsDAO().findPasswordSettings();
            // Output is skipped only when both login history and timeout are inactive.
            if(! settings.isLoginHistAktiv() && ! settings.isTimeoutActive()) {
                logger.info("Do not output last login information: feature deactivated");
                return SKIP_BODY;
            }
        }
        catch (SQLException e) {
            logger.warn("Do not output last login information: exception", e);
            return SKIP_BODY;
        } catch (ClientNotFoundException e) {
            logger.warn("Do not output last login information: exception", e);
            return SKIP_BODY;
        }
        try {
            String fileName = "javascript_template.st";
            // newDesign switches to the _tdi variant of the template.
            if (newDesign) {
                fileName = "javascript_template_tdi.st";
            }
            InputStream in = getClass().getResourceAsStream(fileName);
            String javaScript = convertStreamToString(in);
            javaScript = replaceVars(javaScript);
            // replaceVars returns null when a SQLException is thrown before any text is built, and
            // then nothing is printed.
            if (javaScript != null)
                pageContext.getOut().print(javaScript);
            return SKIP_BODY;
        } catch (IOException e) {
            throw new JspException(e);
        }
    }

    /**
     * @param javaScript
     *            taken from javascript_template.st or javascript_template_tdi.st
     * @return javaScript with vars replaced
     */
    private String replaceVars(String javaScript) {
        TBLogin tbl = TBLogin.instance(pageContext.getSession());
        // The history DAO is chosen by the factory from the password settings loaded in
        // doStartTag.
        LoginHistoryDAO dao = df.getLoginHistoryDAO(settings);
        String ret = null;
        try {
            // Labels are localized to the user's language, mapped through the TBLNG table; a
            // SQLException here skips all replacement and returns null.
            Resources res = Resources.instance(LocaleHandler.determinIso639Locale(tbl.getSprache(), df.getTbLngDAO().getIso639Locale(tbl.getSprache())));
            // Pattern is day.month.year with 24-hour hours and minutes.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            if (tbl != null) {
                // The last successful login supplies time, context, host and IP, while the latest
                // entry of any kind supplies the failed-attempt count.
                LoginHistoryEntry entry = dao.getLastSuccessfulLogin(tbl
                        .getUserId(), getUserNr(tbl.getUserId()));
                LoginHistoryEntry actualEntry = dao.getLastEntry(tbl
                        .getUserId(), getUserNr(tbl.getUserId()));
                // Both entries are required; otherwise ret is null, which selects the fallback
                // template below.
                if (entry != null && actualEntry != null) {
                	ret = javaScript;
                	Date lastLogin = entry.getLoginTimestamp();
                	if (lastLogin != null) {
                		ret = ret.replace("@LASTDATE@", sdf.format(lastLogin));	
                	} else {
                		ret = ret.replace("@LASTDATE@", "");
                	}
                	// The stored context is converted to its display form; a null result leaves
                	// the placeholder in the text.
                	ret = nullSafeReplace(ret, "@LASTKONTEXT@", LoginHistoryConst.getOutputContext(entry.getKontext()));
                	String clientHost = entry.getClientHost();
                	if(clientHost != null) {
                		// Host and IP are trimmed of surrounding whitespace before insertion.
                		clientHost = clientHost.trim();
                	}
					ret = nullSafeReplace(ret, "@LASTHOST@", clientHost);
                	String clientIp = entry.getClientIp();
                	if(clientIp != null) {
                		clientIp = clientIp.trim();
                	}
					ret = nullSafeReplace(ret, "@LASTIP@", clientIp);
					ret = nullSafeReplace(ret, "@LASTWRONGCOUNT@", String.valueOf(actualEntry.getFehlversuche()));
                	
					ret = nullSafeReplace(ret, "@PROP_TITLE@", res.getString("last_login.title"));
					ret = nullSafeReplace(ret, "@PROP_WHEN@", res.getString("last_login.when"));
					ret = nullSafeReplace(ret, "@PROP_WHERE@", res.getString("last_login.where"));
					ret = nullSafeReplace(ret, "@PROP_FROM@", res.getString("last_login.from"));
					ret = nullSafeReplace(ret, "@PROP_WRONGCOUNT@", res.getString("last_login.wrong_count"));
                } else {
                    ret = null;
                }
                MultiPartEnabledRequest request = new MultiPartEnabledRequest((HttpServletRequest) pageContext
                        .getRequest());
                // The context path is replaced last; nullSafeReplace keeps ret null when no entry
                // was found, so the fallback below still triggers.
                ret = nullSafeReplace(ret, "@CONTEXT@", request.getContextPath());
            }
            // Fallback: the empty template is loaded and each last-login placeholder is filled
            // with "-".
            if (ret == null) {
                logger
                        .info("Error giving output for last login information: no information found");
                String fileName = "javascript_empty.st";
                if (newDesign) {
                    fileName = "javascript_empty_tdi.st";
                }
                // A missing resource gives "" and a read error also gives "", so the replacements
                // below never see null.
                InputStream in = getClass().getResourceAsStream(fileName);
                try {
                    ret = convertStreamToString(in);
                } catch (IOException e) {
                    ret = "";
                }
                ret = ret.replace("@LASTDATE@", "-");
                ret = nullSafeReplace(ret, "@LASTKONTEXT@", "-");
                ret = nullSafeReplace(ret, "@LASTHOST@", "-");
                ret = nullSafeReplace(ret, "@LASTIP@", "-");
                LoginHistoryEntry actualEntry = null;
                // A SQLException here is swallowed, so the count falls back to "0" instead of
                // aborting the output.
                try{
                	actualEntry = dao.getLastEntry(tbl.getUserId(), getUserNr(tbl.getUserId()));
                	if(actualEntry != null) {
                		ret = nullSafeReplace(ret, "@LASTWRONGCOUNT@", String.valueOf(actualEntry.getFehlversuche()));
                	}
                } catch(SQLException ex) {
                	// ignore
                }
				// When no latest entry could be read, the failed-attempt count shows "0".
				if(actualEntry != null) {
					ret = nullSafeReplace(ret, "@LASTWRONGCOUNT@", String.valueOf(actualEntry.getFehlversuche()));
				} else {
					ret = nullSafeReplace(ret, "@LASTWRONGCOUNT@", "0");
				}

				ret = nullSafeReplace(ret, "@PROP_TITLE@", res.getString("last_login.title"));
				ret = nullSafeReplace(ret, "@PROP_WHEN@", res.getString("last_login.when"));
				ret = nullSafeReplace(ret, "@PROP_WHERE@", res.getString("last_login.where"));
				ret = nullSafeReplace(ret, "@PROP_FROM@", res.getString("last_login.from"));
				ret = nullSafeReplace(ret, "@PROP_WRONGCOUNT@", res.getString("last_login.wrong_count"));
                    
                    MultiPartEnabledRequest request = new MultiPartEnabledRequest((HttpServletRequest) pageContext
                            .getRequest());
                    // The context path is substituted in the fallback text too.
                    ret = nullSafeReplace(ret, "@CONTEXT@", request.getContextPath());
                }
            
        } catch (SQLException e) {
            // A SQLException from the locale, history or user lookups is logged, and ret is
            // returned as far as it was built, possibly null.
            logger
                    .info("Error replacing vars: Exception while getting loginentry",
                            e);
        }

        return ret;
    }

    /**
     * Looks up the user number for the given login name.
     *
     * @param loginName
     * @return the user number, or "-1" if the user is unknown
     */
    private String getUserNr(String loginName) throws SQLException {
        // Looks up the user by login name and returns their number as a string, for example 42
        // gives "42", or "-1" when no user is found; a SQLException propagates to replaceVars.
        String userNr = "-1";
        UserDAO users = df.getUserDAO();
        User user = users.findUser(loginName);
        if (user != null) {
            userNr = String.valueOf(user.getBenutzerNr());
        } else {
            userNr = "-1";
        }

        return userNr;
    }

    /**
     * Replaces every literal occurrence of var, and returns the input unchanged when any argument
     * is null.
     */
    private String nullSafeReplace(String ret, String var, String replace) {
        if (ret != null && var != null && replace != null) {
            ret = ret.replace(var, replace);
        }
        return ret;
    }

    /**
     * Reads the stream as UTF-8 in 1024-char chunks, closing it even on failure; a null stream
     * yields "".
     */
    public String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is,
                        "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

	/**
	 * Chooses between the default templates and their _tdi variants for both the main and the
	 * fallback output.
	 */
	public void setNewDesign(boolean newDesign) {
		this.newDesign = newDesign;
	}

	public boolean isNewDesign() {
		return newDesign;
	}
}
