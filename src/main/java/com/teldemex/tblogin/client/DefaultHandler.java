/*
 * Forwards each request it handles to the login page configured on the controller, logging the
 * target when info logging is on.
 */
package com.teldemex.tblogin.client;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Forwards to the login jsp page.
 */
class DefaultHandler extends RequestHandler {
	LoginController servlet;
	private static final Logger logger = Logger.getLogger(DefaultHandler.class);
	
	public DefaultHandler(LoginController servlet) {
		this.servlet = servlet;
	}
	
    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The level check avoids building the log string when info logging is off.
        if (logger.isInfoEnabled())
        	logger.info("forwarding to " + servlet.getLoginJsp());
        forward(request, response, servlet.getLoginJsp());
    }

}
