/*
 * Wraps a GwgUserDAO and forwards every call to it. Calls that take a login id first resolve it
 * through the delegate's alias lookup. Calls keyed by user number or user object, and createUser,
 * pass through unchanged.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.tblogin.core.User;
import com.teldemex.tblogin.core.UserDAO;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

/**
 * UserDAO, das alle Aufrufe an das Delegat weiterreicht.
 * Übergebene User-IDs werden vorher über einen eventuell vorhandenen Alias aufgelöst.
 */
public class GwgUserDAODecorator implements UserDAO {
	
	
	private GwgUserDAO dao;

	/**
	 * Konstruktor
	 * @param dao Delegat
	 */
	public GwgUserDAODecorator(GwgUserDAO dao) {
		this.dao = dao;
		
	}

	public User findUncheckedUser(String userId) throws SQLException {
		return dao.findUncheckedUser(getRealUserId(userId));
	}

	public User findUser(String userId) throws SQLException {
		return dao.findUser(getRealUserId(userId));
	}

	public void logLastLogin(String appCode, String userId, int status) throws SQLException {
		dao.logLastLogin(appCode, getRealUserId(userId), status);
		
	}

	public void updateLoginCount(int benutzerNr, boolean gesperrt, int fehlerCount) throws SQLException {
		dao.updateLoginCount(benutzerNr, gesperrt, fehlerCount);
	}

	public void updatePassword(String userId, String encryptedPassword, Date gueltigAb) throws SQLException {
		dao.updatePassword(getRealUserId(userId), encryptedPassword, gueltigAb);
		
	}

	public void updatePermissions(User user, String appCode) throws SQLException {
		dao.updatePermissions(user, appCode);
	}
	
	private String getRealUserId(String aliasOrUserId) throws SQLException {
			// An alias maps to its user id; when findAlias returns null the input is used as is,
			// so plain user ids still work. Each resolving call costs one extra lookup before the
			// delegate call.
			String userId = dao.findAlias(aliasOrUserId);
			if(userId == null)
				userId = aliasOrUserId;
		return userId;
		
	}

	public boolean isUseAnwendKz() {
		return dao.isUseAnwendKz();
	}

	public int countLastLoginEntries() throws SQLException {
		return dao.countLastLoginEntries();
	}

	/**
	 * The username is forwarded without alias resolution.
	 */
	public User createUser(String username, String[] roles, String appcode, Map customUserDetails) throws SQLException {
		return dao.createUser(username, roles, appcode, customUserDetails);
	}

}
