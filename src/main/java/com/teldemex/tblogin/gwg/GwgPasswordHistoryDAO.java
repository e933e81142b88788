/*
 * Each entry's timestamp is stored as two text columns, a date part and a time part with
 * milliseconds. Two formatters write these parts, and on read the parts are parsed back together.
 * Deletion finds a row by user key plus both timestamp parts, so an entry's timestamp must stay
 * unchanged between reading it and deleting it. Every write must affect exactly one row or an
 * exception is thrown.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.tblogin.core.PasswordHistory;
import com.teldemex.tblogin.core.PasswordHistoryDAO;
import com.teldemex.tblogin.core.User;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.sqlconnect.DbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Reads, inserts and deletes the password history entries of a user.
 */
public class GwgPasswordHistoryDAO extends GwgDaoBase implements
        PasswordHistoryDAO {

    private static Logger logger = Logger.getLogger(GwgPasswordHistoryDAO.class);

    /**
     * The 17-character pattern is the 8-character date pattern followed by the 9-character time
     * pattern, matching how the two columns are joined on read. All three formatters use the
     * default time zone.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS");

    static final String FK_BENUTZERNR = "FK_BENUTZERNR";
    static final String KENNWORT = "KENNWORT";
    static final String ERFDAT = "ERFDAT";
    static final String ERFTIME = "ERFTIME";
    static final String FK_GEPRUEFT_JN = "FK_GEPRUEFT_JN";

    public GwgPasswordHistoryDAO(DataSource ds, Resources res, String schema, DbType dbtype) {
        super(ds, res, schema, dbtype);
    }

    /**
     * {@inheritDoc}
     */
    public List<PasswordHistory> findPasswordHistoryForUser(User user)
            throws SQLException {
    	
        List<PasswordHistory> result = new ArrayList<PasswordHistory>();
        Connection con = null;
        try {
            String sql = getSql("db.sql.select.history");
            logger.info(sql);
            con = ds.getConnection();
            PreparedStatement pstmt = con.prepareStatement(sql);
            try {
                // Rows are added in the order the query returns them; no rows gives an empty list,
                // never null.
                pstmt.setInt(1, user.getBenutzerNr());
                ResultSet rs = pstmt.executeQuery();
                while (rs.next())
                    result.add(createPasswordHistoryFromResult(rs));
                return result;
            } finally {
                pstmt.close();
            }
        } finally {
            if (con != null)
                con.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void delete(PasswordHistory h) throws SQLException {
    	
        Connection con = null;
        try {
            String sql = getSql("db.sql.delete.history");
            logger.info(sql);
            con = ds.getConnection();
            PreparedStatement pstmt = con.prepareStatement(sql);
            try {
                pstmt.setInt(1, h.getBenutzerFK());
                // The timestamp is split into the same two strings that insert writes, so only an
                // entry with the same timestamp down to the millisecond matches.
                pstmt.setString(2, dateFormat.format(h.getErfDatumZeit()));
                pstmt.setString(3, timeFormat.format(h.getErfDatumZeit()));
                // Deleting zero rows or more than one both raise IllegalStateException.
                if (1 != pstmt.executeUpdate()) {
                    String err = "could not delete password history for " + h;
                    logger.error(err);
                    throw new IllegalStateException(err);
                }
            } finally {
                pstmt.close();
            }
        } finally {
            if (con != null)
                con.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void insert(PasswordHistory h) throws SQLException {
    	
        Connection con = null;
        try {
            String sql = getSql("db.sql.insert.history");
            logger.info(sql);
            con = ds.getConnection();
            PreparedStatement pstmt = con.prepareStatement(sql);
            try {
                // Binding order is password, date, time, user key; the insert resource must use
                // the same order.
                pstmt.setString(1, h.getKennwort());
                pstmt.setString(2, dateFormat.format(h.getErfDatumZeit()));
                pstmt.setString(3, timeFormat.format(h.getErfDatumZeit()));
                pstmt.setInt(4, h.getBenutzerFK());
                if (1 != pstmt.executeUpdate()) {
                    String err = "could not insert password history for " + h;
                    logger.error(err);
                    throw new IllegalStateException(err);
                }
            } finally {
                pstmt.close();
            }
        } finally {
            if (con != null)
                con.close();
        }
    }

    private PasswordHistory createPasswordHistoryFromResult(ResultSet rs)
            throws SQLException {
        PasswordHistory p = new PasswordHistory();
        p.setBenutzerFK(rs.getInt(FK_BENUTZERNR));
        // A null column becomes the text null in this join, so parsing fails and the timestamp
        // falls back to Date(0).
        String dateTime = rs.getString(ERFDAT) + rs.getString(ERFTIME);
        try {
            p.setErfDatumZeit(dateTimeFormat.parse(dateTime));
        } catch (ParseException e) {
            logger.error(null, e);
            p.setErfDatumZeit(new Date(0));
        }
        // A null password is stored as an empty string.
        p.setKennwort(notNull(rs.getString(KENNWORT)));
        try {
            // True only for exactly J. A SQLException for an absent column is swallowed, leaving
            // the flag as the new object set it.
            p.setFkGeprueftJn("J".equals(rs.getString(FK_GEPRUEFT_JN)));
        } catch (SQLException e) {
            // ignored: the column is optional
        }
        return p;
    }
}
