/*
 * JSP tag that writes the check-logout JavaScript into the page, or writes nothing when the
 * feature is off. doStartTag first checks the tblogin.checklogout property, then the password
 * settings for the session's client together with the aml.lock.timeout.minutes property. Only if
 * some check is active does it load a template from the classpath, replace its context placeholder
 * with the request's context path and print it. Every path returns SKIP_BODY, and only an
 * IOException while reading or printing is raised, as a JspException.
 */
package com.teldemex.tblogin.taglib;

import com.teldemex.gwgconnect.ClientNotFoundException;
import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.tblogin.client.LoginViewHelper;
import com.teldemex.tblogin.core.DAOFactory;
import com.teldemex.tblogin.core.DAOFactoryFinder;
import com.teldemex.tblogin.core.PasswordSettings;
import com.teldemex.tblogin.gwg.GwgDaoFactoryFinder;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * Custom tag that writes the check logout JavaScript into the page.
 * 
 * 
 */
public class CheckLogoutTag extends TagSupport {
    
    /**
     * log4j category.
     */
    private static final Logger logger = Logger.getLogger(CheckLogoutTag.class);

    private static final long serialVersionUID = -1070944789849172745L;

    /**
     * Creates new check logout tag.
     */
    public CheckLogoutTag() {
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
        Resources res = Resources.instance();
        // The property defaults to true, so the check stays on when it is not configured.
        if(!res.getOptionalBoolean("tblogin.checklogout", true)) {
            logger.info("Do not check logout: feature deactivated by property");
            return SKIP_BODY;
        }
        
        // A value of 0, or no value, counts as deactivated; a value such as 30 keeps the check on
        // even if both database flags are off.
        boolean customerLockTimeoutDeactivated = res.getOptionalInteger("aml.lock.timeout.minutes", 0) == 0;
        
        DAOFactoryFinder dff = new GwgDaoFactoryFinder();
        try {
            // The client id comes from the session's LoginViewHelper and the app code from the
            // connection properties.
            LoginViewHelper lvh = LoginViewHelper.instance(pageContext.getSession());
            DAOFactory df = dff.findFactory(
            		lvh.getClientId(),
            		GwgConnectProperties.getAppCode());
            PasswordSettings settings = df.getPasswordSettingsDAO().findPasswordSettings();
            // Output is skipped only when login history, timeout and customer lock timeout are all
            // inactive.
            if(! settings.isLoginHistAktiv() && ! settings.isTimeoutActive() && customerLockTimeoutDeactivated) {
                logger.info("Do not check logout: feature deactivated by database");
                return SKIP_BODY;
            }
        }
        catch (SQLException e) {
            logger.info("Do not check logout: feature deactivated", e);
            return SKIP_BODY;
        } catch (ClientNotFoundException e) {
            logger.info("Do not check logout: feature deactivated", e);
            return SKIP_BODY;
        }
        try {
            String fileName = "javascript_template_check_logout.st";
            // The relative name resolves in this class's package; if the resource is missing the
            // stream is null and the printed script is an empty string.
            InputStream in = getClass().getResourceAsStream(fileName);
            String javaScript = convertStreamToString(in);
            javaScript = replaceVars(javaScript);
            pageContext.getOut().print(javaScript);
            return SKIP_BODY;
        } catch (IOException e) {
            throw new JspException(e);
        }
    }

    /**
     * @param javaScript
     *            taken from javascript_template_check_logout.st
     * @return javaScript with vars replaced
     */
    private String replaceVars(String javaScript) {
        String ret = javaScript;
        MultiPartEnabledRequest request = new MultiPartEnabledRequest(
                (HttpServletRequest) pageContext.getRequest());
        // Every "@CONTEXT@" in the template becomes the request's context path, so script links
        // work under any deployment path.
        ret = nullSafeReplace(ret, "@CONTEXT@", request.getContextPath());
        
        // A null template is replaced by an empty string so that print never receives null.
        if (ret == null) {
            logger
                    .info("Error giving output for check logout information: no information found");
            ret = "";
            return ret;
        }
        return ret;
    }

    /**
     * Replaces every literal occurrence of var; if any argument is null the input is returned
     * unchanged, so a null context path leaves the placeholder in the text.
     */
    private String nullSafeReplace(String ret, String var, String replace) {
        if (ret != null && var != null && replace != null) {
            ret = ret.replace(var, replace);
        }
        return ret;
    }

    /**
     * Decodes the stream as UTF-8 in 1024-char chunks and closes it in the finally block even when
     * a read fails; a null stream yields "".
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
}
