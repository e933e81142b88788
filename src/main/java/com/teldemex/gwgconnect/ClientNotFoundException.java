/*
 * Checked exception for when no GWGDB row exists for a client; getClient returns that client
 * string.
 */
package com.teldemex.gwgconnect;

public class ClientNotFoundException extends Exception {
    private String client;

    public ClientNotFoundException(String client){
        super("could not find a row in GWGDB for \"" + client + "\"");
        this.client = client;
    }

    public String getClient(){
        return client;
    }
}
