/*
 * Reads and writes login history rows, but only while dbRelease reports a 10xx or 1012xx release.
 * saveLoginHistory reads the newest row for the same user through getLastEntry, derives the
 * failed-password counter with calcWrongCounts, and inserts the new row with that counter.
 * getLastSuccessfulLogin runs its own query and returns its second row. Both readers build entries
 * through createEntryFromResult. SQL text comes from keyed resources via getSql, and each call
 * opens and closes its own connection.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.GwgConnectProperties;
import com.teldemex.gwgconnect.Release;
import com.teldemex.tblogin.core.LoginHistoryConst;
import com.teldemex.tblogin.core.LoginHistoryDAO;
import com.teldemex.tblogin.core.LoginHistoryEntry;
import com.teldemex.tblogin.core.PasswordSettings;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.sqlconnect.DbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class LoginHistoryDAOImpl extends GwgDaoBase implements LoginHistoryDAO {
    private static Logger logger = Logger.getLogger(LoginHistoryDAOImpl.class);
    /**
     * A null value or inactive login history in these settings makes saveLoginHistory skip
     * writing.
     */
    private final PasswordSettings ps;
    private final DbType dbtype;
	/**
	 * Date format yyyyMMddHHmmssSSS.
	 */
    private SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    private final Release dbRelease;
    
    protected LoginHistoryDAOImpl(DataSource ds, Resources res, String schema, DbType dbtype, PasswordSettings ps, Release dbRelease) {
        super(ds, res, schema, dbtype);
        this.dbtype = dbtype;
        this.ps = ps;
        this.dbRelease = dbRelease;
    }
    
    @Override
	public LoginHistoryEntry getLastSuccessfulLogin(String loginName, String userNr) throws SQLException {
        // Any other release returns null without opening a connection.
        if( dbRelease.is10xx() || dbRelease.is1012xx() ) {
            String sql = getSql("db.sql.select.history.lastcorrectlogin");
            // When a user number is known, the query keyed by user number replaces the one keyed
            // by login name; either way the key is bound as parameter 1.
            if( userNr != null ) {
              sql = getSql("db.sql.select.history.lastcorrectlogin.userNr");
            }
            if( logger.isInfoEnabled() ) {
                logger.info(sql);
                }
            Connection con = ds.getConnection();
            try {
                PreparedStatement pstmt = con.prepareStatement(sql);
                // At most two rows are needed, because only the second one is returned.
                pstmt.setMaxRows(2);
                pstmt.setFetchSize(2);
                try {
                    ResultSet rs = null;
                    if(userNr != null) {
                      pstmt.setString(1, userNr);
                    } else {
                      pstmt.setString(1, loginName);
                    }
                    try {
                        rs = pstmt.executeQuery();
                        boolean first = true;
                        // the first row is skipped, the second one is returned
                        while (rs.next()) {
							if( first ) {
								first = false;
							}else {
								return createEntryFromResult(rs);
							}
                        }
                    } finally {
                        if (rs != null) rs.close();
                    }
                } finally {
                    if (pstmt != null)
                        pstmt.close();
                }
            } finally {
                con.close();
            }
        }
        // Reached when the release is unsupported or the query yields fewer than two rows.
        return null;
    }
    
    /**
     * Every column read here must be present in both select queries; a SQL NULL in KW_FEHLVERSUCHE
     * is read by getInt as 0.
     */
    private LoginHistoryEntry createEntryFromResult(ResultSet rs) throws SQLException{
    	LoginHistoryEntry entry = new LoginHistoryEntry();
        entry.setAction(rs.getString("ACTION"));
        entry.setBenutzerNr(rs.getString("BEN_BENUTZERNR"));
        entry.setBenGeprueft(rs.getString("BEN_GEPRUEFT_JN"));
        entry.setClientId(rs.getString("INSTITUTSNR"));
        entry.setClientIp(rs.getString("CLIENT_IP"));
        entry.setClientHost(rs.getString("CLIENT_HOST"));
        entry.setKontext(rs.getString("KONTEXT"));
        entry.setProdkuerzel(rs.getString("PROD"));
        entry.setResult(rs.getString("RESULT"));
        entry.setLoginName(rs.getString("LOGIN"));
        entry.setTimestamp(rs.getString("CTIMESTAMP"));
        entry.setFehlversuche(rs.getInt("KW_FEHLVERSUCHE"));
        return entry;
    }

    @Override
	public boolean saveLoginHistory(LoginHistoryEntry entry) throws SQLException {
        // The method returns false for an unsupported release, a null entry or missing or inactive
        // settings, and true without inserting for a Zeidon context unless SAVE_ZEIDON_INFORMATION
        // is set.
        if (!dbRelease.is10xx() && !dbRelease.is1012xx())
            return false;
        if (entry == null) {
            logger.error("Error saving entry for History: null!");
            return false;
        }
        if (ps == null || !ps.isLoginHistAktiv())
            return false;

         if(!"Zeidon".equalsIgnoreCase(entry.getKontext()) || LoginHistoryConst.SAVE_ZEIDON_INFORMATION){
			// The previous row is looked up by user number when set and otherwise by login name,
			// using the same key rule as the select methods.
			LoginHistoryEntry lastEntry = getLastEntry(entry.getLoginName(), entry.getBenutzerNr());
            //check if this entry should increase the number of wrong passwords
            int wrongCounts = 0;
            if (lastEntry != null){
                wrongCounts = calcWrongCounts( lastEntry.getFehlversuche(),
                        lastEntry.isSuccessLogin(), "logout".equalsIgnoreCase(entry.getAction()), 
                        "wrong_pw".equalsIgnoreCase(entry.getResult()), entry.getBenutzerNr() != null);
            }else {
            	// With no previous row the counter starts at 1 only for a wrong password of a
            	// known user, and at 0 otherwise.
            	if( "wrong_pw".equalsIgnoreCase(entry.getResult()) && entry.getBenutzerNr() != null ) {
            	  wrongCounts++;
            	}
            }

            String sql = getSql("db.sql.insert.history.login");
            if (logger.isInfoEnabled()) {
                logger.info(sql);
            }
            Connection con = ds.getConnection();
            try {
                PreparedStatement pstmt = con.prepareStatement(sql);
                try {
                    int updateCount = 0;
                    // c advances once per bind, so these twelve values must stay in the same order
                    // as the placeholders of the insert SQL.
                    int c = 1;
                    pstmt.setString(c++, entry.getProdkuerzel());
                    pstmt.setString(c++, entry.getKontext());
                    pstmt.setString(c++, entry.getTimestamp());
                    pstmt.setString(c++, entry.getAction());
                    pstmt.setString(c++, entry.getResult());
                    if( entry.getClientId() == null ) {
                      pstmt.setNull(c++, Types.CHAR);
                    } else {
                      pstmt.setString(c++, entry.getClientId());
                    }
                    pstmt.setString(c++, entry.getLoginName());
                    if( entry.getBenutzerNr() == null ) {
                        // A missing user number is bound as an INTEGER NULL, while a present one
                        // is bound as a string.
                        pstmt.setNull(c++, Types.INTEGER);
                    }else{
                        pstmt.setString(c++, entry.getBenutzerNr());
                    }
                    // Under Siron RAS the checked flag is always stored as NULL.
                    if( entry.getBenGeprueft() == null || GwgConnectProperties.isSironRAS() ) {
                      pstmt.setNull(c++, Types.CHAR);
                    }else{
                      pstmt.setString(c++, entry.getBenGeprueft());
                    }
                    pstmt.setString(c++, entry.getClientIp());
                    pstmt.setString(c++, entry.getClientHost());
                    pstmt.setInt(c++, wrongCounts);
                    updateCount = pstmt.executeUpdate();
                    // True only if the insert reported at least one affected row.
                    return updateCount > 0;
                } finally {
                    if (pstmt != null){
                        pstmt.close();
                    }
                }
            } finally {
                con.close();
            }
         }
         return true;
    }

    /**
     * Check order matters: an unknown user gives 0, then a logout gives 0, then a successful
     * previous entry restarts from 0 before a wrong password adds 1. For example, lastCount 2 with
     * an unsuccessful previous entry and a wrong password gives 3, but with a successful previous
     * entry it gives 1.
     */
    private int calcWrongCounts(int lastCount, boolean lastEntrySuccess, boolean isLogout, boolean isWrongPw, boolean userSet){
        if(!userSet)  //we have a non existing login name
            return 0;
        /*
        check if there is a successful login after last error counting entry
        */
        int ret = lastCount;
        if( isLogout ) {
          // a logout resets the counter
          return 0;
        }
        if( lastEntrySuccess ) { // successful login or logout - after error counting
          ret = 0;
        }
        if( isWrongPw )
            return ret+1;
        return ret;
    }


    @Override
	public LoginHistoryEntry getLastEntry(String loginName, String userNr) throws SQLException {
        // Any other release returns null without opening a connection.
        if( dbRelease.is10xx() || dbRelease.is1012xx() ) {
            String sql = getSql("db.sql.select.history.lastlogin");
            if(userNr != null) {
            	sql = getSql("db.sql.select.history.lastlogin.userNr");
            }
            if( logger.isInfoEnabled() ) {
                logger.info(sql);
            }
            Connection con = ds.getConnection();
            try {
                PreparedStatement pstmt = con.prepareStatement(sql);
                // Only the first row the query yields is read and treated as the last entry.
                pstmt.setMaxRows(1);
                pstmt.setFetchSize(1);
                try {
                    ResultSet rs = null;
                    if(userNr != null) {
                    	pstmt.setString(1, userNr);
                    }else {
                        pstmt.setString(1, loginName);
                    }
                    try {
                        rs = pstmt.executeQuery();
                        if (rs.next()) {
                            return createEntryFromResult(rs);
                        }
                    } finally {
                        if (rs != null) rs.close();
                    }
                } finally {
                    if (pstmt != null)pstmt.close();
                }
            } finally {
                con.close();
            }
        }
        // Reached when the release is unsupported or no row matches the key.
        return null;
    }
}
