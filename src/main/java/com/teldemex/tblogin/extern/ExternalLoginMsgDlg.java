package com.teldemex.tblogin.extern;

/**
 * The external system asks for credentials: the login dialog is shown with this message.
 */
public class ExternalLoginMsgDlg implements ExternalLoginResult {
    private String message = null;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
