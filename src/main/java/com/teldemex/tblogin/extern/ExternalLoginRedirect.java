/*
 * Result that sends the login to another page, given by the redirectTo target.
 */
package com.teldemex.tblogin.extern;

/**
 * Redirect to external login page
 */
public class ExternalLoginRedirect implements ExternalLoginResult {
        /**
         * Stays null until setRedirectTo is called.
         */
        private String redirectTo = null;

    public String getRedirectTo() {
        return redirectTo;
    }

    public void setRedirectTo(String redirectTo) {
        this.redirectTo = redirectTo;
    }

}
