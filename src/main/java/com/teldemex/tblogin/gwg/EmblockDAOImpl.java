package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.gwgconnect.Release;
import com.teldemex.tblogin.core.EmblockDAO;
import com.teldemex.tblogin.core.LoginHistoryConst;
import com.teldemex.tblogin.core.PasswordSettings;
import com.teldemex.tblogin.core.User;
import com.teldemex.tblogin.shared.LoginLock;
import com.teldemex.tblogin.shared.UserLock;
import com.teldemex.tbutils.dao.LockDAO;
import com.teldemex.tbutils.lock.Lock;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.sqlconnect.DbType;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Implementation des EMBLOCK Datenbank-Zugriffs
 */
public class EmblockDAOImpl extends GwgDaoBase implements EmblockDAO {
  private static Logger logger = Logger.getLogger(EmblockDAOImpl.class);
  /**
   * An Passwort Parameter
   */
  private final PasswordSettings ps;
  /**
   * An Datenbanktyp
   */
  private final DbType dbtype;
  /**
   * Formatter
   */
  private final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");
  /**
   * An Kontext
   */
  private final String kontext;
  /**
   * An Product
   */
  private final String prod;
  /**
   * EMBLOCK oder RASLOCK
   */
  private String lockTable;
  /**
   * An gwg release
   */
  private final Release dbRelease;
  /**
   * An LockDAO
   */
  private LockDAO dao = new LockDAO();
  /**
   * An Schema + "RASLOCK" oder Schema + "EMBLOCK"
   */
  private String lockTableWithPrefix;

  /**
   * Konstruktor.
   * @param ds
   * @param res
   * @param schema
   * @param dbtype
   * @param ps
   * @param prod
   * @param kontext
   * @param dbRelease
   */
  protected EmblockDAOImpl(final DataSource ds,
                           final Resources res,
                           final String schema,
                           final DbType dbtype,
                           final PasswordSettings ps,
                           final String prod,
                           final String kontext,
                           final Release dbRelease) {
    super(ds, res, schema, dbtype);
    this.dbRelease = dbRelease;
    // The table is chosen before the prefix is built at 515. Changing lockTable later leaves
    // lockTableWithPrefix unchanged. schemaPrefix comes from the super constructor, so this must
    // run after it.
    this.lockTable = "EMBLOCK";
    if(GwgConnectProperties.isSironRAS(prod))
      this.lockTable = "RASLOCK";
    this.lockTableWithPrefix = this.schemaPrefix + this.lockTable;
    this.dbtype = dbtype;
    this.ps = ps;
    this.prod = prod;
    this.kontext = kontext;
  }

  /**
   * True, wenn Benutzer sich nochmal einloggen
   * darf.
   * Gilt ausschließlich für GWG 10xx und 1012xx
   *
   * @param loginName
   * @param benutzerNr
   * @param timeStamp
   * @return true wenn Benutzer sich neuanmelden darf.
   * @throws SQLException
   */
  public boolean isUserLoginAllowed(final String loginName, final String benutzerNr,
                                    final String timeStamp) throws SQLException {

    // Login locks apply only to 10xx and 1012xx releases. Every other release always allows the
    // login.
    if(!dbRelease.is10xx() && !dbRelease.is1012xx())
      return true;

    if(!ps.isTimeoutActive())
      return true;

    // If zeidon and false dont't do anything
    if("Zeidon".equalsIgnoreCase(this.kontext)
       && !LoginHistoryConst.SAVE_ZEIDON_INFORMATION)
      return true;

    // Stored and incoming timestamps use DB_DATE_FORMAT: year down to milliseconds, 17 digits with
    // no separators.
    Lock lock = getActualLoginLock(benutzerNr, loginName);
    Date lastLogin = null;
    Date actLogin = null;

    // A parse failure is ignored. A stored stamp that cannot be parsed counts as no previous
    // login. timeStamp must parse, or actLogin stays null and getTime throws.
    try {
      if(lock.getSironTimeStamp() != null)
        lastLogin = DB_DATE_FORMAT.parse(lock.getSironTimeStamp());
      actLogin = DB_DATE_FORMAT.parse(timeStamp);
    }
    catch(ParseException e) {
    }

    // The timeout is in minutes and is converted to milliseconds in int arithmetic. For example,
    // 30 becomes 1,800,000. Values above 35791 overflow int.
    int loginTimeout = ps.getLoginTimeout() * 60 * 1000;
    // With no stored stamp the deadline is epoch plus the timeout, so any current login passes.
    long time = lastLogin != null ? lastLogin.getTime() : 0;
    long gueltigBis = time + loginTimeout;
    long actLoginTime = actLogin.getTime();

    // Login is allowed only strictly after the deadline. A login exactly at the deadline is
    // refused.
    if(actLoginTime > gueltigBis) {
      return true;
    }

    return false;
  }
  
  
  /**
   * Liefert den aktuellen LoginLock
   * @param benutzerNr
   * @param loginName
   * @return den aktuellen LoginLock
   * @throws SQLException
   */
  private Lock getActualLoginLock(String benutzerNr, String loginName)
  throws SQLException {
    // The connection is taken outside the try block, and the finally block closes it even when the
    // lookup fails. Any lookup error is rethrown as an SQLException.
    Connection con = ds.getConnection();
    Lock lock =  new LoginLock(String.valueOf(benutzerNr),
                             loginName,
                             this.prod,
                             this.kontext
                             );
    try {
      lock = dao.getLock(con, this.lockTableWithPrefix, lock);
    }
    catch(Exception e) {
      throw new SQLException("Error getting LOCK from table "+this.lockTableWithPrefix);
    }
    finally {
      if(con != null)
        con.close();
    }
    
    return lock;
  }

  /**
   * Liefert den Zeitpunkt des letzten erfolgreichen Logins, oder null.
   * @param benutzerNr
   * @param loginName
   * @return den Zeitpunkt des letzten erfolgreichen Logins, oder null
   * @throws SQLException
   */
  private Date getLastSuccessfulLogin(String benutzerNr, String loginName)
  throws SQLException {
    // Returns null for other releases, when no stamp is stored, or when the stored stamp does not
    // parse.
    if(!dbRelease.is10xx() && !dbRelease.is1012xx())
      return null;

    Lock lock = getActualLoginLock(benutzerNr, loginName);
    Date dat = null;
    try {
      String string = lock.getSironTimeStamp();
      if(string != null) {
        dat = DB_DATE_FORMAT.parse(string);
      }
    } catch(ParseException e) {
    }

    return dat;
  }

  /**
   * Überprüft ob ein Login Lock existiert
   * @param loginName
   * @param benutzerNr
   * @return true wenn LOCK existiert
   * @throws SQLException
   */
  public boolean existsLoginLock(final String loginName, final String benutzerNr)
  throws SQLException {

    if(!dbRelease.is10xx() && !dbRelease.is1012xx())
      return false;

    if(!ps.isTimeoutActive())
      return false;

    if("Zeidon".equalsIgnoreCase(this.kontext)
       && !LoginHistoryConst.SAVE_ZEIDON_INFORMATION)
      return false;

    // A lock counts as existing only if its stored timestamp parses. A row with an empty or
    // unparsable stamp counts as no lock.
    if(getLastSuccessfulLogin(benutzerNr, loginName) != null)
      return true;
    else
      return false;
  }

  /**
   * Entfernt den Login LOCK, falls einer existiert.
   * Gilt ausschließlich für GWG 10xx und 1012xx
   *
   * @param loginName
   * @param benutzerNr
   * @return true wenn LOCK entfernt wurde
   * @throws SQLException
   */
  public boolean removeLoginLock(final String loginName, final String benutzerNr)
  throws SQLException {

    // This skip returns false, but the skips below return true. Callers cannot tell a skipped
    // removal from a real one.
    if(!dbRelease.is10xx() && !dbRelease.is1012xx())
      return false;

    if(!ps.isTimeoutActive())
      return true;

    // If zeidon and false dont't do anything
    if("Zeidon".equalsIgnoreCase(this.kontext)
       && !LoginHistoryConst.SAVE_ZEIDON_INFORMATION)
      return true;

    LoginLock lock = new LoginLock(String.valueOf(benutzerNr),
                                   loginName,
                                   this.prod,
                                   this.kontext
                                   );

    Connection con = ds.getConnection();
    try {
      Lock nLock = dao.getLock(con, this.lockTableWithPrefix, lock);

      int ret = 0;
      // Removes the row only when a stamp is stored. Otherwise ret stays 0 and the method returns
      // false.
      if(nLock.getSironTimeStamp() != null)
        ret = dao.removeLock(con, this.lockTableWithPrefix, nLock);

      if(ret > 0)
        return true;
      else
        return false;
    }
    catch(Exception e) {
      throw new SQLException("Error removing LOCK from table "+this.lockTableWithPrefix);
    }
    finally {
      if(con != null)
        con.close();
    }
  }

  /**
   * Setzt einen LoginLock
   *
   * Gilt ausschließlich für GWG 10xx und 1012xx
   *
   * @param loginName
   * @param benutzerNr
   * @param timeStamp
   * @return true wenn LOCK korrekt gesetzt wurde
   * @throws SQLException
   */
  public boolean insertLoginLock(final String loginName,
                                 final String benutzerNr,
                                 final String timeStamp)
  throws SQLException {
    // Every skip returns true, the same value as a successful insert.
    if(!dbRelease.is10xx() && !dbRelease.is1012xx())
      return true;  
  
    if(!ps.isTimeoutActive())
      return true;

    // If zeidon and false don't do anything
    String correctKontext = this.kontext;

    if("Zeidon".equalsIgnoreCase(this.kontext)
       && !LoginHistoryConst.SAVE_ZEIDON_INFORMATION)
      return true;

    // correctKontext always equals this.kontext here.
    LoginLock lock = new LoginLock(String.valueOf(benutzerNr),
                                   loginName,
                                   this.prod,
                                   correctKontext
                                   );
    lock.setSironTimeStamp(timeStamp);

    Connection con = ds.getConnection();
    try {
      int ret = dao.setLock(con, this.lockTableWithPrefix, lock);

      if(ret > 0)
        return true;
      else
        return false;
    }
    catch(Exception e) {
      throw new SQLException("Error inserting LOCK in table "+this.lockTableWithPrefix);
    }
    finally {
      if(con != null)
        con.close();
    }
  }


  public void updateUserLock(User user) throws SQLException {
    if(!dbRelease.is10xx() && !dbRelease.is1012xx())
      return;

    // The option defaults to true when it is not configured.
    if(res.getOptionalBoolean("tblogin.lockuser.onchange", true)) {
      Lock lock = null;
      Connection con = ds.getConnection();
      try {
        lock = new UserLock(user);
        lock = dao.getLock(con, this.lockTableWithPrefix, lock);

        // Any existing lock is removed before the new one is written, so the user ends up with
        // exactly one stamped lock.
        if(lock.getSironTimeStamp() != null)
          dao.removeLock(con, this.lockTableWithPrefix, lock);

        final String ts = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        lock.setSironTimeStamp(ts);
        // The same stamp goes on the user so that deleteUserLock can later check that the lock is
        // still this user's own.
        user.setLockTimeStamp(ts);
        dao.setLock(con, this.lockTableWithPrefix, lock);
      }
      catch(Exception e) {
        throw new SQLException("Error getting LOCK from table "+this.lockTableWithPrefix);
      }
      finally {
        if(con != null)
          con.close();
      }
    }
  }


  public void deleteUserLock(User user) throws SQLException {
    if(!dbRelease.is10xx() && !dbRelease.is1012xx())
      return;
    
    if(res.getOptionalBoolean("tblogin.lockuser.onchange", true)) {

      Lock lock = null;
      Connection con = ds.getConnection();
      try {
        lock = new UserLock(user);
        lock = dao.getLock(con, this.lockTableWithPrefix, lock);

        // The lock is removed only if its stamp still matches the user's stamp, ignoring case. A
        // lock rewritten by a later update is left in place.
        if(lock.getSironTimeStamp() != null
           && lock.getSironTimeStamp().equalsIgnoreCase(user.getLockTimeStamp()))
          dao.removeLock(con, this.lockTableWithPrefix, lock);
      }
      catch(Exception e) {
        throw new SQLException("Error getting LOCK from table "+this.lockTableWithPrefix);
      }
      finally {
        if(con != null)
          con.close();
      }
    }
  }
}
