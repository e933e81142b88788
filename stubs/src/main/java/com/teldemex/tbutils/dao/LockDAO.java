package com.teldemex.tbutils.dao;

import com.teldemex.tbutils.lock.Lock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Replacement for the maker's tbutils library (not served by any registry): reads and writes
 * lock rows (LOCKTYPE, LOCKID, LOCKVALUE, SIRONTIMESTAMP) of a lock table.
 */
public class LockDAO {

	/** @return the given lock with the stored timestamp, or with a null timestamp when no row exists */
	public Lock getLock(Connection con, String table, Lock lock) throws SQLException {
		PreparedStatement ps = con.prepareStatement(
				"SELECT SIRONTIMESTAMP FROM " + table + " WHERE LOCKTYPE = ? AND LOCKID = ?");
		try {
			ps.setString(1, lock.getLockType());
			ps.setString(2, lock.getLockId());
			ResultSet rs = ps.executeQuery();
			lock.setSironTimeStamp(rs.next() ? rs.getString(1) : null);
			return lock;
		} finally {
			ps.close();
		}
	}

	public int setLock(Connection con, String table, Lock lock) throws SQLException {
		PreparedStatement ps = con.prepareStatement("INSERT INTO " + table
				+ " (LOCKTYPE, LOCKID, LOCKVALUE, SIRONTIMESTAMP) VALUES (?, ?, ?, ?)");
		try {
			ps.setString(1, lock.getLockType());
			ps.setString(2, lock.getLockId());
			ps.setString(3, lock.getValue());
			ps.setString(4, lock.getSironTimeStamp());
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public int removeLock(Connection con, String table, Lock lock) throws SQLException {
		PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE LOCKTYPE = ? AND LOCKID = ?");
		try {
			ps.setString(1, lock.getLockType());
			ps.setString(2, lock.getLockId());
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
