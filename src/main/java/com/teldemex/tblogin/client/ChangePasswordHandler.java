/*
 * Handles the change-password form. A cancel by a user with a session login starts the application
 * directly; otherwise the form values are kept in the session's LoginViewHelper and sent to the
 * login service's changePassword. A LOGGEDIN result sets the login cookie and session login and
 * starts the application. Any other result shows the service's message on the change-password page
 * again.
 */
package com.teldemex.tblogin.client;

import com.teldemex.tblogin.shared.LoggedInResult;
import com.teldemex.tblogin.shared.LoginService;
import com.teldemex.tblogin.shared.Result;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

class ChangePasswordHandler extends RequestHandler {
    private static final Logger logger = Logger.getLogger(ChangePasswordHandler.class);
    private LoginController servlet;

    ChangePasswordHandler(LoginController servlet) {
        this.servlet = servlet;
    }

    /** Override action and set session attribute */
    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException {

        HttpSession session = request.getSession();
        boolean loggedIn = TBLogin.instance(session) != null;

        if (logger.isInfoEnabled())
            logger.info("ChangePassword - loggedIn = " + loggedIn);

        // cancel button pressed?
        if (request.getParameter("cancel") != null && loggedIn) {
            startApplication(request, response);
            return;
        }

        String clientId = getParameter(request, "clientId");
        String appCode = getParameter(request, "appCode");
        String userId = getParameter(request, "userId");
        String oldPassword = getParameter(request, "oldPassword");
        String newPassword1 = getParameter(request, "newPassword1");
        String newPassword2 = getParameter(request, "newPassword2");

        LoginViewHelper lvh = LoginViewHelper.instance(session);
        lvh.setClientId(clientId);
        lvh.setUserId(userId);
        lvh.setPassword(oldPassword);

        LoginService service = servlet.getLoginService();
        // This handler does not compare the two new-password fields; both are passed to the
        // service.
        Result res = service.changePassword(clientId, appCode, userId, oldPassword, newPassword1,
                newPassword2);

        // set the session attribute
        switch (res.getStatus()) {
            case Result.LOGGEDIN:
                logger.info("LOGGEDIN");
                createCookie((LoggedInResult) res, request, response);
                createTBLogin((LoggedInResult) res, request);
                startApplication(request, response);
                // The message is cleared only after the application start has been issued.
                lvh.setMessage("");
                break;

            default:
                logger.info("NOT LOGGEDIN");
                lvh.setMessage(res.getMessage());
                forward(request, response, servlet.getChangePasswordJsp());
                break;
        }
    }

}
