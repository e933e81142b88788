/*
 * Logs in the user name the application server has already authenticated, taken from the request's
 * remote user, without a password. The name is stored before the shared flow runs, because that
 * flow reads it through getUserId. Client id, password and stylesheet are all empty, and the login
 * goes through the extended service call with the servlet locale's language. With
 * multiple.databases on, the empty client id stops every such request at the missing-client
 * message.
 */
package com.teldemex.tblogin.client;

import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.tblogin.shared.LoginService;
import com.teldemex.tblogin.shared.Result;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs in the user that was already authenticated by the application server
 * (the request's remote user), without a password.
 */
public class AppSrvLoginHandler extends AbstractLoginHandler {

    private String userId;
    
    AppSrvLoginHandler(LoginController servlet) {
        super(servlet);
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException {
        // Must come before the super call, which reads userId through getUserId.
        userId = removeDomainPrefix(request.getRemoteUser());
        super.handleRequest(request, response);
    }

    private String removeDomainPrefix(final String userId) {    
        int idx = userId.indexOf("\\");
        if (idx >= 0 && idx != userId.length() -1)
            return userId.substring(idx + 1);
        return userId;
    }


    @Override
    protected String getAppCode() {
        return GwgConnectProperties.ANWEND_KZ;
    }

    @Override
    protected String getClientId() {
        return "";
    }

    @Override
    protected String getCssUrl() {
        return "";
    }

    @Override
    protected String getPassword() {
        return "";
    }

    @Override
    protected String getUserId() {
        return userId;
    }

    /**
     * The result is not used.
     */
    @Override
    protected void setResult(Result res) {
        
    }

    /**
     * Extended login without password, using the language of the servlet locale.
     */
    @Override
    protected Result doLogin(String clientId, String appCode, String userId,
            String password) throws SQLException, IOException {        
        LoginService service = servlet.getLoginService();
        if (logger.isInfoEnabled()) {
            logger.info("LDAP LoginService: " + service);
        }
        return service
                .extLogin(clientId, appCode, userId, "", false, true, true, true, servlet.getLocale().getLanguage(), false, null, null);        
    }

}
