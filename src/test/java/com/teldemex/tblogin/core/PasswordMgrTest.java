package com.teldemex.tblogin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
	private TicketCache cache = new TimeoutTicketCache();

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
	}

	private PasswordMgr mgr() {
		return new PasswordMgr(new GwgDaoFactoryFinder(), cache);
	}

	private Result changeFirstPassword() throws Exception {
		return mgr().changePassword("", "A", "meier", "start", NEW_PASSWORD, NEW_PASSWORD);
	}

	@Test
	public void firstLoginNeedsNewPasswordThenLoginSucceeds() throws Exception {
		assertEquals(104, mgr().login("", "A", "meier", "start").getStatus());
		Result changed = changeFirstPassword();
		assertEquals(changed.getMessage(), 0, changed.getStatus());
		TestDb.update("DELETE FROM EMBLOCK");

		LoggedInResult ok = (LoggedInResult) mgr().login("", "A", "meier", NEW_PASSWORD);
		assertTrue(ok.getRoles(), ok.getRoles().contains("MenuD/W"));
		assertEquals("0001", ok.getClientId());
		assertEquals(ok.getUserId(), ((LoggedInResult) mgr().ssiLogin(ok.getTicket(), "A")).getUserId());
		assertEquals(301, mgr().ssiLogin("unknown", "A").getStatus());
	}
}
