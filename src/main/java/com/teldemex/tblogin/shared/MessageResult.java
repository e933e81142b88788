/*
 * A Result carrying a status code and one line of text; Result.valueOf decodes every status other
 * than LOGGEDIN into it. Each instance is logged at info level when created, and it is serialized
 * through Splitter as status then message.
 */
package com.teldemex.tblogin.shared;

import org.apache.log4j.Logger;

public class MessageResult extends Result {
    private static Logger logger = Logger.getLogger(MessageResult.class);	
    
    String message = "";
    
    public String getMessage() {
        return message;
    }
        
    public MessageResult(int status, String message) {
        super(status);
        // Newlines become spaces so the message stays on one line; Result.valueOf takes the status
        // from the text before the first newline. A null message throws here.
        this.message = message.replace('\n', ' ');

        if (logger.isInfoEnabled()) {
            logger.info("status = " + status + ", message = " + message);            
        }
    }
    
    public String toString() {
        String[] s = { Integer.toString(status), message};      
        return Splitter.join(s);        
    }

    public static Result valueOf(String s) {
        String[] args = Splitter.split(s);      
        // Expects at least two fields, the first numeric; otherwise parseInt or the array access
        // throws.
        int status = Integer.parseInt(args[0]);
        String message = args[1];        
        return new MessageResult(status, message);        
    }
}
