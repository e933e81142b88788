package com.teldemex.tblogin.extern;

/**
 * Login refused by the external system, with the message to show.
 */
public class ExternalLoginMsg implements ExternalLoginResult {
    private String message = null;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
