/*
 * Each test starts from a reset test database with one client row, 0001, in GWGDB that points back
 * at the same test database, and with the institute schema set to MANDANT1. Each test also gets a
 * temporary home directory whose copy of tbeller.properties has multiple.databases=true appended.
 * setUp points the tbeller.home system property at that folder, and tearDown restores the earlier
 * value, so other code reading that property during a test sees the temporary home. The tests
 * check login statuses by client id, refusal of a client whose JDBC driver cannot be loaded, and
 * that a client login carries the institute's schema.
 */
package com.teldemex.tblogin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.teldemex.tblogin.TestDb;
import com.teldemex.tblogin.core.PasswordMgr;
import com.teldemex.tblogin.core.TimeoutTicketCache;
import com.teldemex.tblogin.gwg.GwgDaoFactoryFinder;
import com.teldemex.tblogin.shared.LoggedInResult;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** multiple.databases=true: the client is looked up in GWGDB. */
public class MultipleDatabasesTest {
	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so appended
	 * settings never leak into the next test.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	/**
	 * Holds the tbeller.home value from before setUp so tearDown can put it back.
	 */
	private String testHome;

	@Before
	public void setUp() throws Exception {
		TestDb.reset();
		// The JDBC URL is TestDb.URL, so a lookup through GWGDB for client 0001 connects to the
		// very database this test writes to.
		TestDb.update("INSERT INTO GWGDB (DBNAME, SCHEMANAME, JDBCDRIVER, JDBCURL, JDBCUSER, PROD) VALUES "
				+ "('0001', 'PUBLIC', 'org.h2.Driver', '" + TestDb.URL + "', 'sa', 'A')");
		TestDb.update("UPDATE GWGINST SET SCHEMANAME = 'MANDANT1'");
		testHome = System.getProperty("tbeller.home");
		// The files are copied before anything is appended, so the original test home stays
		// unchanged.
		for (String name : new String[] { "tbeller.properties", "gwgconnect-A.properties" })
			Files.copy(new File(testHome, name).toPath(), new File(home.getRoot(), name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		append("multiple.databases=true\n");
		// This must come after the files are written, because from here on the code under test
		// reads its settings from the temporary folder.
		System.setProperty("tbeller.home", home.getRoot().getPath());
	}

	private void append(String line) throws IOException {
		// The second argument opens the file in append mode, so the line lands after the copied
		// content; if the copied file did not end with a line break, the new key would join its
		// last line.
		FileWriter w = new FileWriter(new File(home.getRoot(), "tbeller.properties"), true);
		w.write(line);
		w.close();
	}

	@After
	public void tearDown() {
		// Runs even when a test fails, so later test classes see the original home again.
		System.setProperty("tbeller.home", testHome);
	}

	@Test
	public void unknownClientIsRefused() throws Exception {
		PasswordMgr mgr = new PasswordMgr(new GwgDaoFactoryFinder(), new TimeoutTicketCache());
		mgr.setLogLastLogin(true);
		// Client 9999 has no GWGDB row and is answered with 107. Client 0001 then gets 104, the
		// status PasswordMgrTest expects for the shipped user's initial password.
		assertEquals(107, mgr.login("9999", "A", "meier", "start").getStatus());
		mgr = new PasswordMgr(new GwgDaoFactoryFinder(), new TimeoutTicketCache());
		assertEquals(104, mgr.login("0001", "A", "meier", "start").getStatus());
	}

	@Test(expected = SQLException.class)
	public void clientWithoutItsDriverIsRefused() throws Exception {
		// The row has no schema or user, and its driver class does not exist; the SQLException
		// that JUnit expects must come out of login.
		TestDb.update("INSERT INTO GWGDB (DBNAME, JDBCDRIVER, JDBCURL, PROD) VALUES ('0002', 'no.such.Driver', 'jdbc:none', 'A')");
		new PasswordMgr(new GwgDaoFactoryFinder(), new TimeoutTicketCache()).login("0002", "A", "meier", "start");
	}

	@Test
	public void clientLoginUsesTheSchemaOfTheInstitute() throws Exception {
		LoggedInResult li = new LoggedInResult();
		li.setUserId("meier");
		li.setRoles("tdiuser");
		// No password is involved here: the roles and user id are set directly on the
		// LoggedInResult, and the client is resolved by id 0001.
		TBLogin client = TBLoginImpl.instance(li).getClientTBLogin("0001");
		// MANDANT1 comes from the GWGINST update in setUp, not from the PUBLIC schema in the GWGDB
		// row.
		assertEquals("MANDANT1", client.getDynamicSchema());
		assertEquals("UPPER", client.getDbUpper());
		// A connection is only obtained if the driver, URL and user from the GWGDB row work.
		assertNotNull(client.getDataSource().getConnection());
		assertEquals("0001", client.getClientId());
	}
}
