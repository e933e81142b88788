/*
 * Sends each command of RemoteLoginClient to the web app's /tblogin/remote endpoint and checks the
 * statuses, so every call passes through HTTP and the text form of Result. The client sends a
 * CLIENTINFO header holding an address and a host name, and the host part ends up in the login
 * history. The order in the first test matters. The password change yields the ticket that
 * ssiLogin uses and the password Neu!pass1 that the extended change starts from.
 */
package com.teldemex.tblogin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teldemex.tblogin.TestDb;
import com.teldemex.tblogin.WebApp;
import com.teldemex.tblogin.WebApp.Browser;
import com.teldemex.tblogin.shared.LoggedInResult;
import com.teldemex.tblogin.shared.Result;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Every command of the login service over HTTP. */
public class RemoteLoginClientTest {
	private RemoteLoginClient client;

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
		WebApp.start();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(LoginServiceFactory.CLIENTINFO, "127.0.0.1 testhost");
		// The first argument is the remote service path; the URL supplies the server address of
		// the started web app.
		client = new RemoteLoginClient("/tblogin/remote", new URL(WebApp.url("/login/login")), headers);
	}

	@Test
	public void everyCommandReachesTheLoginService() throws Exception {
		assertEquals(new Locale("de", "DE"), client.getLocale("A"));
		// An empty client id is used throughout; the initial password start gives 104, as in
		// PasswordMgrTest.
		assertEquals(104, client.login("", "A", "meier", "start").getStatus());
		assertEquals(Result.CHECKPASSWORD_OK, client.checkPassword("", "A", "Neu!pass1", "Neu!pass1", null).getStatus());
		// The two new passwords differ, which gives 201.
		assertEquals(201, client.checkPassword("", "A", "Neu!pass1", "Neu!pass2", null).getStatus());

		LoggedInResult changed = (LoggedInResult) client.changePassword("", "A", "meier", "start", "Neu!pass1", "Neu!pass1");
		assertEquals("meier", ((LoggedInResult) client.ssiLogin(changed.getTicket(), "A")).getUserId());
		assertEquals("testhost", TestDb.query("SELECT MAX(CLIENT_HOST) FROM TBLOGINHIST"));

		assertEquals(0, client.extLogin("", "A", "meier", "", false, true, true, true, "de", false, null, null).getStatus());
		// The old password must be Neu!pass1, the one set by changePassword above.
		assertEquals(0, client.extChangePassword("", "A", "meier", "Neu!pass1", "Zwei!pass2", "Zwei!pass2",
				true, true, true, true, true, null).getStatus());
	}

	@Test
	public void serverErrorIsAnsweredAsRemoteException() throws Exception {
		// An unknown command makes the server fail. The body starts with the REMOTE_EXCEPTION
		// status and a line break, the status-line form that Result.valueOf reads.
		Browser b = new Browser().post("/tblogin/remote/unknown");
		assertTrue(b.body, b.body.startsWith(Result.REMOTE_EXCEPTION + "\n"));
	}
}
