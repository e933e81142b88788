/*
 * Drives the running web app over HTTP through the Browser helper and covers three login routes:
 * an encrypted parameter link, the container's form authentication, and an external login through
 * the configured ExternalLogin plug-in. A final test reads the LDAP role mapping directly. setUp
 * resets the database, gives the shipped user the password Neu!pass1 with a validity start of
 * today so no password change is forced, and starts the web app. zparams builds the encrypted link
 * parameter. SessionParamServlet, registered by one test, prints a session parameter back to show
 * that the values from the link reached the session.
 */
package com.teldemex.tblogin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teldemex.tblogin.TestDb;
import com.teldemex.tblogin.WebApp;
import com.teldemex.tblogin.WebApp.Browser;
import com.teldemex.tblogin.gwg.LDAPTomcatMapping;
import com.teldemex.tbutils.crypt.Blowfish;
import com.teldemex.wcf.param.SessionParamPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

/** Zeidon, application-server and external login, LDAP role mapping. */
public class OtherLoginsWebTest {

	/** Shows a session parameter of the SessionParamPool. */
	public static class SessionParamServlet extends HttpServlet {
		/**
		 * Prints the SQL value of the KUNDE parameter from the session's pool; the link sets it as
		 * c_KUNDE=K1, so the test expects K1.
		 */
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			res.getWriter().print(SessionParamPool.instance(req.getSession()).getParam("KUNDE").getSqlValue());
		}
	}

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
		// the shipped user with a valid password
		TestDb.update("UPDATE GWGBENUT SET KENNWORT_LANG = 'Neu!pass1', KW_GUELTAB = FORMATDATETIME(CURRENT_DATE, 'yyyyMMdd')");
		WebApp.start();
	}

	/**
	 * Builds the zparams value: tab-separated key=value pairs are encrypted by Blowfish.write into
	 * the byte stream, then hex-encoded so they can travel in a URL query.
	 */
	private static String zparams(String timestamp) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Blowfish.write("appcode=A\tuserid=meier\tpassword=Neu!pass1\ttarget=/index.jsp\ttimestamp=" + timestamp
				+ "\tc_KUNDE=K1\ti_NR=7", bos, true);
		StringBuilder hex = new StringBuilder();
		// Each byte becomes exactly two lowercase hex digits: byte 10 gives "0a", and byte -1
		// gives "ff", because %x prints a negative Byte as its unsigned value.
		for (byte b : bos.toByteArray())
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	@Test
	public void zeidonLoginOpensTheTargetWithTheSessionParameters() throws Exception {
		WebApp.addServlet(SessionParamServlet.class, "/test/sessionparam");
		// Uses the same yyyyMMddHHmmssSSS layout as the timestamp key, taken from the current time
		// so the link counts as fresh; the next test passes a fixed old value to get the expiry
		// message instead.
		String now = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		Browser b = new Browser().get("/login/zeidonlogin?zparams=" + zparams(now));
		// A successful link login answers with a redirect to the target from the link, not with a
		// page.
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.endsWith("/index.jsp"));
		assertTrue(b.follow().body, b.body.contains("<span id=\"user\">meier</span>"));
		// The same Browser is reused, so the servlet runs in the session the link login created.
		assertEquals("K1", b.get("/test/sessionparam").body);
	}

	@Test
	public void zeidonLoginRefusesStaleOrMissingParameters() throws Exception {
		assertTrue(new Browser().get("/login/zeidonlogin?zparams=" + zparams("20200101120000000")).body
				.contains("The login link has expired."));
		assertTrue(new Browser().get("/login/zeidonlogin").body.contains("Missing login parameters."));
	}

	/**
	 * The first request is redirected to the LDAP login page, which holds the container's
	 * j_security_check form. Posting the credentials redirects back to /login/appsrvlogin, and the
	 * Browser is returned after following that redirect, so callers see the app's answer.
	 */
	private static Browser appServerLogin(String user, String password) throws Exception {
		Browser b = new Browser();
		b.get("/login/appsrvlogin");
		assertTrue(b.location, b.location.contains("/tblogin/ldaplogin.jsp"));
		assertTrue(b.follow().body, b.body.contains("j_security_check"));
		b.post("/j_security_check", "j_username", user, "j_password", password);
		assertTrue(b.location, b.location.endsWith("/login/appsrvlogin"));
		return b.follow();
	}

	@Test
	public void applicationServerLoginNeedsNoPasswordOfTheDatabase() throws Exception {
		// The directory password differs from the database password Neu!pass1, and the login still
		// succeeds.
		Browser b = appServerLogin("meier", "meier-ldap");
		assertEquals(302, b.status);
		assertTrue(b.follow().body, b.body.contains("<span id=\"user\">meier</span>"));
	}

	@Test
	public void applicationServerUserUnknownToTheDatabaseIsRefused() throws Exception {
		assertTrue(appServerLogin("gast", "gast-ldap").body.contains("Unknown user gast."));
	}

	/**
	 * The GET shows the plug-in's single sign-on dialog message and a form posting back to
	 * /login/external; the returned Browser holds the answer to that post.
	 */
	private static Browser externalLogin(String user, String password) throws Exception {
		Browser b = new Browser().get("/login/external");
		assertTrue(b.body, b.body.contains("Please log in with your external account."));
		assertTrue(b.body, b.body.contains("action=\"/login/external\""));
		return b.post("/login/external", "userId", user, "password", password);
	}

	@Test
	public void externalLoginCreatesTheUnknownUser() throws Exception {
		Browser b = externalLogin("schulz", "schulz-ext");
		assertEquals(302, b.status);
		b.follow();
		assertTrue(b.body, b.body.contains("<span id=\"user\">schulz</span>"));
		assertTrue(b.body, b.body.contains("Analyse/R"));
		// The unknown external user is stored with BENUTZERTYP G.
		assertEquals("G", TestDb.query("SELECT BENUTZERTYP FROM GWGBENUT WHERE LOGINNAME = 'schulz'"));
		// the logout frees the login lock of the external login
		b.get("/login/reset");
		// A second external login for the same user is again answered with a redirect, which is
		// possible only because the reset above ended the first session.
		assertEquals(302, externalLogin("schulz", "schulz-ext").status);
	}

	@Test
	public void externalLoginWithWrongPasswordShowsTheMessage() throws Exception {
		Browser b = externalLogin("schulz", "falsch");
		assertTrue(b.body, b.body.contains("External login refused for schulz."));
		// A refused external login must not create the user row; TestDb.query returns null when no
		// row is found.
		assertEquals(null, TestDb.query("SELECT LOGINNAME FROM GWGBENUT WHERE LOGINNAME = 'schulz'"));
	}

	@Test
	public void roleMappingIsReadFromTheClasspath() {
		LDAPTomcatMapping mapping = LDAPTomcatMapping.getInstance();
		assertEquals("auditor", mapping.getLDAPMapping("aml-auditor"));
		// The expected count of 9 depends on the mapping read from the classpath and must change
		// with it.
		assertEquals(9, mapping.getRoleHierarchy(false).size());
		assertEquals("R", mapping.convertToShortRole("auditor"));
	}
}
