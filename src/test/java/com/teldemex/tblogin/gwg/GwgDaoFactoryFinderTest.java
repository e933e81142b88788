/*
 * Checks which DAO factory class findFactory picks for a database release string and an
 * application code. factoryFor builds an anonymous GwgConnect that answers only the release,
 * static schema, character version and app code with real values. It then replaces the finder's
 * gcf field with a factory that returns that connection for every createInstance call, so no
 * database is opened.
 */
package com.teldemex.tblogin.gwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.teldemex.gwgconnect.Database;
import com.teldemex.gwgconnect.GwgConnect;
import com.teldemex.gwgconnect.GwgConnectFactory;
import com.teldemex.gwgconnect.Institut;
import com.teldemex.gwgconnect.Release;
import com.teldemex.gwgconnect.Setup;
import com.teldemex.tbutils.sqlconnect.DbType;

import javax.sql.DataSource;

import org.junit.Test;

/** The DAO factory that the database release leads to. */
public class GwgDaoFactoryFinderTest {

	private static Class<?> factoryFor(final String release, String appCode) throws Exception {
		final GwgConnect gc = new GwgConnect() {
			public String getStaticSchema() { return "PUBLIC"; }
			public boolean isCharVersion() { return true; }
			public Object convertNumCharValue(Object num) { return num; }
			public DataSource getDataSource() { return null; }
			public DbType getDbType() { return null; }
			public Setup getSetup() { return null; }
			public Institut findInstitut(Object institutsNr) { return null; }
			public Release getDbRelease() { return new Release(release); }
			public Database getDatabase() { return null; }
			public boolean isClientRequired() { return false; }
			// This always answers A, even in the RAS tests, so the R there reaches the finder only
			// through the findFactory argument.
			public String getAppCode() { return "A"; }
		};
		GwgDaoFactoryFinder finder = new GwgDaoFactoryFinder();
		finder.gcf = new GwgConnectFactory() {
			public GwgConnect createInstance(String appCode) { return gc; }
			public GwgConnect createInstance(String client, String appCode) { return gc; }
			public GwgConnect createInstance(String a, String c, DataSource d, String s) { return gc; }
			public ConnectInfo getConnectInfo(String appCode, String client) { return null; }
			public boolean isClientRequired() { return false; }
		};
		// The client argument is null, as for a single database.
		return finder.findFactory(null, appCode).getClass();
	}

	@Test
	public void eachReleaseFamilyHasItsFactory() throws Exception {
		// The release ranges have their edges: 071100 still maps to 0507xx, 071200 starts 0712xx,
		// and 101200 already maps to 11xx while 100200 stays 10xx. The bracketed "(050700)" is
		// also understood.
		assertEquals(DaoFactory0410xx.class, factoryFor("041001", "A"));
		assertEquals(DaoFactory0505xx.class, factoryFor("050503", "A"));
		assertEquals(DaoFactory0507xx.class, factoryFor("(050700)", "A"));
		assertEquals(DaoFactory0507xx.class, factoryFor("071100", "A"));
		assertEquals(DaoFactory0712xx.class, factoryFor("071200", "A"));
		assertEquals(DaoFactory08xx.class, factoryFor("080100", "A"));
		assertEquals(DaoFactory10xx.class, factoryFor("100200", "A"));
		assertEquals(DaoFactory11xx.class, factoryFor("101200", "A"));
		assertEquals(DaoFactory11xx.class, factoryFor("110700", "A"));
	}

	@Test
	public void rasHasItsOwnFactories() throws Exception {
		assertEquals(DaoFactoryRas0603xx.class, factoryFor("060300", "R"));
		assertEquals(DaoFactoryRas1107xx.class, factoryFor("110700", "R"));
	}

	@Test
	public void unknownReleaseIsRefused() throws Exception {
		try {
			// A release older than every family must throw IllegalArgumentException; the fail()
			// call catches a silent return.
			factoryFor("030000", "A");
			fail();
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
