/*
 * Represents a successful login: the user's identity, language, roles, schema names and a random
 * ticket. It converts to and from a text form through Splitter. toString writes the status
 * followed by nine fields in a fixed order, and valueOf reads them back by the same positions, so
 * the two must change together. Result.valueOf hands text here when its leading status is
 * LOGGEDIN.
 */
package com.teldemex.tblogin.shared;

import java.security.SecureRandom;
import java.util.Random;

public class LoggedInResult extends Result {
  String clientId;
  String userId;
  String userName;
  String encPass;
  String sprache;
  String ticket;
  String roles;
  String staticSchema;
  String dynamicSchema;

  /**
   * One generator shared by all instances; the constructor synchronizes on it while drawing a
   * value.
   */
  private static Random random = new SecureRandom();  
    
  public LoggedInResult() {
      super(Result.LOGGEDIN);
      synchronized(random) {
          // Each new result gets a ticket made from a random 64-bit value in hex, up to 16 digits
          // with no leading zeros. valueOf overwrites it with the deserialized ticket.
          ticket = Long.toHexString(random.nextLong());
      }           
  }
   
  public String toString() {
      // Index 0 is the status, followed by client at 1 through dynamic schema at 9. Roles comes
      // before ticket, both here and in valueOf.
      String[] s = { 
          Integer.toString(status),
          clientId, 
          userId,
          userName,
          encPass,
          sprache,
          roles,
          ticket,
          staticSchema,
          dynamicSchema
      };      
      return Splitter.join(s);
  }   

  public static Result valueOf(String s) {
      String[] arr = Splitter.split(s);      
      // Exactly ten fields are accepted: the status plus nine values.
      if (arr.length != 10)
          throw new IllegalArgumentException("invalid serialized Result: " + s);            
      LoggedInResult li = new LoggedInResult();
      // Index 0, the status, is not read because the constructor already sets LOGGEDIN.
      li.clientId = elem(arr,1);
      li.userId = elem(arr, 2);
      li.userName = elem(arr, 3);
      li.encPass = elem(arr, 4);
      li.sprache = elem(arr, 5);
      li.roles = elem(arr, 6);
      li.ticket = elem(arr, 7);
      li.staticSchema= elem(arr, 8);
      li.dynamicSchema = elem(arr, 9);      
      return li;
  }

  /**
   * Returns null for an index past the end of the array instead of throwing.
   */
  static String elem(String[] arr, int i) {
      if (i >= arr.length)
          return null;
      else
          return arr[i];
  }
  public String getEncPass() {
      return encPass;
  }
  public void setEncPass(String encPass) {
      this.encPass = encPass;
  }
  public String getRoles() {
      return roles;
  }
  public void setRoles(String roles) {
      this.roles = roles;
  }
  public String getSprache() {
      return sprache;
  }
  public void setSprache(String language) {
      this.sprache = language;
  }
  public String getTicket() {
      return ticket;
  }
  public void setTicket(String ticket) {
      this.ticket = ticket;
  }
  public String getUserId() {
      return userId;
  }
  public void setUserId(String userId) {
      this.userId = userId;
  }
  public String getUserName() {
      return userName;
  }
  public void setUserName(String userName) {
      this.userName = userName;
  }

    public String getClientId() {
        return clientId;
    }

    public void setClientId( String clientId) {
        this.clientId = clientId;
    }

    public String getDynamicSchema() {
        return dynamicSchema;
    }

    public void setDynamicSchema(String dynamicSchema) {
        this.dynamicSchema = dynamicSchema;
    } 
		
    public String getStaticSchema() {
        return staticSchema;
    }

    public void setStaticSchema(String staticSchema) {
        this.staticSchema = staticSchema;
    }
		
}
