/*
 * Exercises PasswordMgr on the reset test database and its shipped user, whose initial password is
 * start. The tests cover the first login and password change, wrong passwords counting down to a
 * lock, expiry, each password rule, the password history, the login lock, access checks and the
 * login history. Every call builds a new PasswordMgr, but all of them share one TimeoutTicketCache
 * field, so ssiLogin on one manager finds a ticket issued by another. After a password change, the
 * next login is refused with 110, as the timeout test shows; tests therefore empty EMBLOCK before
 * logging in again.
 */
package com.teldemex.tblogin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teldemex.tblogin.TestDb;
import com.teldemex.tblogin.gwg.GwgDaoFactoryFinder;
import com.teldemex.tblogin.shared.LoggedInResult;
import com.teldemex.tblogin.shared.Result;

import org.junit.Before;
import org.junit.Test;

/** The login service on the shipped database, joined as RemoteLoginServlet joins it. */
public class PasswordMgrTest {
	static final String NEW_PASSWORD = "Neu!pass1";
	/**
	 * Shared by every PasswordMgr built in a test, which is what lets tickets be looked up across
	 * managers.
	 */
	private TicketCache cache = new TimeoutTicketCache();

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
	}

	private PasswordMgr mgr() {
		return new PasswordMgr(new GwgDaoFactoryFinder(), cache);
	}

	private Result change(String oldPassword, String newPassword1, String newPassword2) throws Exception {
		// An empty client id and application code A are used for every change.
		return mgr().changePassword("", "A", "meier", oldPassword, newPassword1, newPassword2);
	}

	/** Changes the first password, then ends the login lock the change leaves. */
	private void changeFirstPassword() throws Exception {
		Result changed = change("start", NEW_PASSWORD, NEW_PASSWORD);
		assertEquals(changed.getMessage(), 0, changed.getStatus());
		// Without this delete, the next login would get 110 instead of a normal result.
		TestDb.update("DELETE FROM EMBLOCK");
	}

	@Test
	public void firstLoginNeedsNewPasswordThenLoginSucceeds() throws Exception {
		assertEquals(104, mgr().login("", "A", "meier", "start").getStatus());
		changeFirstPassword();
		// The current row, marked HISTBIS '9999', no longer holds the plain initial password.
		assertFalse("start".equals(TestDb.query("SELECT KENNWORT_LANG FROM GWGBENUT WHERE HISTBIS = '9999'")));
		// The change leaves exactly one entry in the password history.
		assertEquals("1", TestDb.query("SELECT COUNT(*) FROM GWGKWHIS"));

		LoggedInResult ok = (LoggedInResult) mgr().login("", "A", "meier", NEW_PASSWORD);
		assertTrue(ok.getRoles(), ok.getRoles().contains("MenuD/W"));
		assertEquals("0001", ok.getClientId());
		assertEquals("meier", ((LoggedInResult) mgr().ssiLogin(ok.getTicket(), "A")).getUserId());
		// A ticket that is not in the cache gives 301.
		assertEquals(301, mgr().ssiLogin("unknown", "A").getStatus());
	}

	@Test
	public void wrongPasswordsCountDownThenLockTheHistorizedUser() throws Exception {
		changeFirstPassword();
		// Three wrong attempts are allowed: the first reports 2 left, the second 1, and the third
		// locks the user with 103.
		Result r = mgr().login("", "A", "meier", "falsch");
		assertEquals(102, r.getStatus());
		assertTrue(r.getMessage(), r.getMessage().contains("2 attempts"));
		assertTrue(mgr().login("", "A", "meier", "falsch").getMessage().contains("1 attempts"));
		assertEquals(103, mgr().login("", "A", "meier", "falsch").getStatus());

		// Locking writes a new historized row, so user number 1 now has two rows, and the current
		// one carries GESPERRT_JN J.
		assertEquals("2", TestDb.query("SELECT COUNT(*) FROM GWGBENUT WHERE BENUTZERNR = 1"));
		assertEquals("J", TestDb.query("SELECT GESPERRT_JN FROM GWGBENUT WHERE HISTBIS = '9999'"));
		// Once locked, even the right password gets 103.
		assertEquals(103, mgr().login("", "A", "meier", NEW_PASSWORD).getStatus());
	}

	@Test
	public void passwordOlderThanItsValidityHasExpired() throws Exception {
		changeFirstPassword();
		// A validity start far in the past makes the password expired, which gives the same 104 as
		// the initial password.
		TestDb.update("UPDATE GWGBENUT SET KW_GUELTAB = '20000101'");
		assertEquals(104, mgr().login("", "A", "meier", NEW_PASSWORD).getStatus());
	}

	@Test
	public void changeIsRefusedByEachRule() throws Exception {
		// Each new password breaks one rule. The cases are: a mismatching repeat (201), only four
		// characters (203), no digit (206), no lowercase letter (205), no uppercase letter (204),
		// no special character (208), and a tab (207). The last one keeps the password valid but
		// gives a wrong old password (102).
		assertEquals(201, change("start", NEW_PASSWORD, "Neu!pass2").getStatus());
		assertEquals(203, change("start", "N!p1", "N!p1").getStatus());
		assertEquals(206, change("start", "Neu!pass", "Neu!pass").getStatus());
		assertEquals(205, change("start", "NEU!PASS1", "NEU!PASS1").getStatus());
		assertEquals(204, change("start", "neu!pass1", "neu!pass1").getStatus());
		assertEquals(208, change("start", "Neupass12", "Neupass12").getStatus());
		assertEquals(207, change("start", "Neu!pass1\t", "Neu!pass1\t").getStatus());
		assertEquals(102, change("falsch", NEW_PASSWORD, NEW_PASSWORD).getStatus());
	}

	@Test
	public void changeIsRefusedForPasswordsOfTheHistoryCycle() throws Exception {
		changeFirstPassword();
		assertEquals(0, change(NEW_PASSWORD, "Zwei!pass2", "Zwei!pass2").getStatus());
		TestDb.update("DELETE FROM EMBLOCK");
		// Both the current password and the one before it are refused with 202.
		assertEquals(202, change("Zwei!pass2", "Zwei!pass2", "Zwei!pass2").getStatus());
		assertEquals(202, change("Zwei!pass2", NEW_PASSWORD, NEW_PASSWORD).getStatus());
	}

	@Test
	public void secondLoginInsideTheLoginTimeoutIsRefusedAndHistoryIsWritten() throws Exception {
		// The initial-password login, the change and a login inside the timeout leave three
		// history rows; read in CTIMESTAMP order, their RESULT values are changepw, success_login
		// and wrong_locked.
		mgr().login("", "A", "meier", "start");
		change("start", NEW_PASSWORD, NEW_PASSWORD);
		assertEquals(110, mgr().login("", "A", "meier", NEW_PASSWORD).getStatus());
		assertEquals("changepw,success_login,wrong_locked",
				TestDb.query("SELECT LISTAGG(RESULT, ',') WITHIN GROUP (ORDER BY CTIMESTAMP) FROM TBLOGINHIST"));
		assertEquals("Analyse", TestDb.query("SELECT MAX(KONTEXT) FROM TBLOGINHIST"));
	}

	@Test
	public void checkAccessLooksForTheRight() throws Exception {
		changeFirstPassword();
		// The right MenuD/W is held by the user and gives 0, while Admin/W gives 109.
		assertEquals(0, mgr().checkAccess("", "A", "meier", NEW_PASSWORD, "MenuD/W").getStatus());
		assertEquals(109, mgr().checkAccess("", "A", "meier", NEW_PASSWORD, "Admin/W").getStatus());
		// A wrong password gives 102 even when no right is asked for.
		assertEquals(102, mgr().checkAccess("", "A", "meier", "falsch", null).getStatus());
		TestDb.update("UPDATE GWGBENUT SET GESPERRT_JN = 'J'");
		assertEquals(103, mgr().checkAccess("", "A", "meier", NEW_PASSWORD, null).getStatus());
	}

	@Test
	public void historyIsWrittenAlsoWhenZeidonEntriesAreSaved() throws Exception {
		// The flag is static, and the finally block resets it so later tests run with the default
		// false.
		LoginHistoryConst.SAVE_ZEIDON_INFORMATION = true;
		try {
			mgr().login("", "A", "meier", "start");
		} finally {
			LoginHistoryConst.SAVE_ZEIDON_INFORMATION = false;
		}
		assertEquals("1", TestDb.query("SELECT COUNT(*) FROM TBLOGINHIST"));
	}

	@Test
	public void directoryLoginWithoutRolesIsRefused() throws Exception {
		// The user is not in the database, and the roles argument is an empty string; the result
		// is 101.
		assertEquals(101, mgr().extLogin("", "A", "schulz", "", false, true, true, true, null, true, "", null)
				.getStatus());
	}
}
