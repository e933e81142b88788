/*
 * Runs the login web flows through WebApp.Browser against the embedded server and the H2 test
 * database. Each test first resets the database, so the shipped user again has the shipped,
 * expired password. The server keeps running, so sessions and tickets carry over between tests.
 * firstLogin goes the full path from the guarded page through login and the forced password change
 * back to that page, and most tests build on the session it returns. Each new Browser acts as a
 * separate client without cookies.
 */
package com.teldemex.tblogin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teldemex.tblogin.TestDb;
import com.teldemex.tblogin.WebApp;
import com.teldemex.tblogin.WebApp.Browser;

import org.junit.Before;
import org.junit.Test;

/**
 * Password login, password change, logout, page guard with single sign-on and the status page, as a
 * browser runs them.
 */
public class LoginWebTest {
	/**
	 * Set by firstLogin and then used for later logins in the same test.
	 */
	static final String NEW_PASSWORD = "Neu!pass1";

	@Before
	public void setUp() throws Exception {
		// The reset runs first so each test starts from the shipped rows.
		TestDb.reset();
		WebApp.start();
	}

	/** First login of the shipped user: login page, change-password page, then the page first asked for. */
	static Browser firstLogin() throws Exception {
		Browser b = new Browser();
		b.get("/index.jsp");
		// The guard answers the unauthenticated request with a redirect to the default login page.
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.endsWith("/login/default"));
		b.follow();
		assertTrue(b.body, b.body.contains("action=\"/login/login\""));
		// The shipped password has expired, so the answer is the change-password form, not a
		// redirect.
		b.post("/login/login", "userId", "meier", "password", "start", "appCode", "A");
		assertTrue(b.body, b.body.contains("action=\"/login/changepasswd\""));
		assertTrue(b.body, b.body.contains("has expired"));
		b.post("/login/changepasswd", "appCode", "A", "userId", "meier", "oldPassword", "start",
				"newPassword1", NEW_PASSWORD, "newPassword2", NEW_PASSWORD);
		assertEquals(302, b.status);
		// After the change the user is sent back to the page first asked for, which was stored as
		// the start request.
		assertTrue(b.location, b.location.endsWith("/index.jsp"));
		b.follow();
		assertTrue(b.body, b.body.contains("<span id=\"user\">meier</span>"));
		return b;
	}

	static Browser login(String password) throws Exception {
		// A fresh Browser, so this login has no session or ticket cookie of its own.
		return new Browser().post("/login/login", "userId", "meier", "password", password, "appCode", "A");
	}

	@Test
	public void firstLoginChangesPasswordAndReturnsToThePageFirstAskedFor() throws Exception {
		Browser b = firstLogin();
		assertTrue(b.body, b.body.contains("MenuD/W"));
	}

	@Test
	public void changeChosenOnTheLoginFormCanBeCancelledOrDone() throws Exception {
		// Logging out first removes the login lock; otherwise the next login would be refused as
		// already logged in.
		firstLogin().get("/login/reset");
		// The changepasswd field asks for the change form even though the password is valid.
		Browser b = new Browser().post("/login/login", "userId", "meier", "password", NEW_PASSWORD, "appCode", "A",
				"changepasswd", "change");
		assertTrue(b.body, b.body.contains("action=\"/login/changepasswd\""));
		// Cancel returns with a redirect without changing the password.
		assertEquals(302, b.post("/login/changepasswd", "cancel", "Cancel").status);
		b.post("/login/changepasswd", "appCode", "A", "userId", "meier", "oldPassword", NEW_PASSWORD,
				"newPassword1", "Zwei!pass2", "newPassword2", "Zwei!pass3");
		assertTrue(b.body, b.body.contains("The new passwords differ."));
		b.post("/login/changepasswd", "appCode", "A", "userId", "meier", "oldPassword", NEW_PASSWORD,
				"newPassword1", "Zwei!pass2", "newPassword2", "Zwei!pass2");
		assertEquals(302, b.status);
		assertTrue(b.follow().body, b.body.contains("<span id=\"user\">meier</span>"));
	}

	@Test
	public void newSessionWithTheTicketCookieIsLoggedIn() throws Exception {
		Browser first = firstLogin();
		Browser second = new Browser();
		// Only the ticket cookie is copied, not the session cookie, so the second client is logged
		// in through the ticket alone.
		second.cookies.put(TBLoginProperties.COOKIE_NAME, first.cookies.get(TBLoginProperties.COOKIE_NAME));
		second.get("/index.jsp");
		assertEquals(200, second.status);
		assertTrue(second.body, second.body.contains("<span id=\"user\">meier</span>"));

		Browser stale = new Browser();
		// An unknown ticket does not log in, and the guard redirects.
		stale.cookies.put(TBLoginProperties.COOKIE_NAME, "0");
		assertEquals(302, stale.get("/index.jsp").status);
	}

	@Test
	public void wrongPasswordShowsTheRemainingAttempts() throws Exception {
		firstLogin().get("/login/reset");
		Browser b = login("falsch");
		assertTrue(b.body, b.body.contains("2 attempts left"));
		// A failed login sets no ticket cookie.
		assertFalse(b.cookies.containsKey(TBLoginProperties.COOKIE_NAME));
	}

	@Test
	public void logoutRemovesLockCookieAndSessionLogin() throws Exception {
		Browser b = firstLogin();
		// One EMBLOCK row is the lock of the logged-in user, which makes a second login fail.
		assertEquals("1", TestDb.query("SELECT COUNT(*) FROM EMBLOCK"));
		assertTrue(login(NEW_PASSWORD).body.contains("already logged in"));

		b.get("/login/reset");
		assertTrue(b.body, b.body.contains("action=\"/login/login\""));
		assertFalse(b.cookies.containsKey(TBLoginProperties.COOKIE_NAME));
		// Logout removed the lock row and wrote a history row with the logout result.
		assertEquals("0", TestDb.query("SELECT COUNT(*) FROM EMBLOCK"));
		assertEquals("logout", TestDb.query("SELECT RESULT FROM TBLOGINHIST WHERE ACTION = 'logout'"));
		assertEquals(302, b.get("/index.jsp").status);
		// With the lock gone, a new login succeeds and redirects.
		assertEquals(302, login(NEW_PASSWORD).status);
	}

	@Test
	public void statusPageShowsTheDatabaseAvailable() throws Exception {
		// The status page is reachable without logging in and reports the database as available.
		Browser b = new Browser().get("/tblogin/");
		assertTrue(b.body, b.body.contains("<td id=\"database\">true</td>"));
	}
}
