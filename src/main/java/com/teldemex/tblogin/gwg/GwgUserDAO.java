/*
 * Looks up, creates and updates login users in a database schema, using SQL text that getSql
 * fetches by resource key. A lookup first runs the configured select with the given id and, if no
 * row comes back, retries with a SHA-256 hash of the lower-cased id; createUserFromResult then
 * maps the row into a User. createUser works on one connection with auto-commit off. It inserts
 * the user row, collects function rights, customer types, account types, groups and payment
 * systems from the standard-type tables of every role, inserts those that exist for the institute,
 * commits, and re-reads the user. The other methods build role strings, store the password,
 * failed-login count and lock flag (historized when configured), and record the last login.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.gwgconnect.AppCodeResources;
import com.teldemex.gwgconnect.Historizer;
import com.teldemex.gwgconnect.impl.ReleaseDAOImpl;
import com.teldemex.tblogin.core.User;
import com.teldemex.tblogin.core.UserDAO;
import com.teldemex.tblogin.shared.Utils;
import com.teldemex.tbutils.http.ApacheConverter;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.sqlconnect.DbType;
import com.teldemex.tbutils.sqlconnect.GenkeyDAO;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Each public method opens its own connection from the inherited DataSource and closes it in a
 * finally block. The only instance state is the configuration read in the constructor and the
 * shared date format.
 */
public class GwgUserDAO extends GwgDaoBase
		implements UserDAO {
	
	/**
	 * MALE and FEMALE are the only title values createUser accepts, compared ignoring case; any
	 * other non-null title raises IllegalArgumentException.
	 */
	private static final String MALE = "M";
	private static final String FEMALE = "F";

	private static Logger logger = Logger.getLogger(GwgUserDAO.class);
	
	/** date format for KW_GUELTAB */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	
	// column names
	final static String BENUTZERNR = "BENUTZERNR";
	final static String BENUTZERTYP = "BENUTZERTYP";
	final static String LOGINNAME = "LOGINNAME";
	final static String LOGINALIAS = "LOGINALIAS";
	final static String BENUTZERNAME = "BENUTZERNAME";
	/**
	 * The password is read from the long password column into User.setKennwort.
	 */
	final static String KENNWORT = "KENNWORT_LANG";
	final static String SPRACHE = "SPRACHE";
	final static String GESPERRT_JN = "GESPERRT_JN";
	final static String KW_FEHLVERSUCHE = "KW_FEHLVERSUCHE";
	final static String KW_GUELTAB = "KW_GUELTAB";
	final static String ORGEINHEIT = "ORGEINHEIT";
	final static String HIST_KZ = "HIST_KZ";
	/**
	 * INSTITUTSNR and USERHASH are read only inside try blocks in createUserFromResult, so a
	 * result set without them still produces a User.
	 */
	private final static String INSTITUTSNR = "INSTITUTSNR";
	private final static String USERHASH = "USERHASH";
	/**
	 * Unlike the other column names, this one comes from the resource key gwgbenut.fk_lfd_nr and
	 * is read with getObject, so its type depends on the column.
	 */
	final String FK_LFD_NR;
	

	
	/**
	 * When true, updateLoginCount sends lock updates through Historizer instead of a plain SQL
	 * update.
	 */
	boolean historize;
	/**
	 * When true, updatePermissions keeps only GWGFUNK rows whose ANWEND_KZ fits the caller's app
	 * code (see gwgfunkAnwendKzMatches).
	 */
	private boolean useAnwendKz;
	
	/**
	 * All three values are read once here, so a change to tblogin.historize or
	 * tblogin.use_anwend_kz takes effect only for a newly built DAO.
	 */
	public GwgUserDAO(DataSource ds, Resources res, String schema, DbType dbtype) {
		super(ds, res, schema, dbtype);
		FK_LFD_NR = res.getString("gwgbenut.fk_lfd_nr");
		historize = res.getBoolean("tblogin.historize");
		useAnwendKz = res.getBoolean("tblogin.use_anwend_kz");
	}
	
	public User findUser(String userId) throws java.sql.SQLException {
		return findUserImpl(userId, "db.sql.select.user");
	}
	
	/**
	 * If the unchecked select is not configured, this returns null without touching the database,
	 * so the unchecked lookup is an optional feature.
	 */
	public User findUncheckedUser(String userId) throws java.sql.SQLException {
		String resKey = "db.sql.select.user.unchecked";
		if (null == res.getOptionalString(resKey, null))
			return null;
		return findUserImpl(userId, resKey);
	}
	
	/**
	 * Tries the plain select first and the hash select second, on the same Statement. Running the
	 * second query closes the first ResultSet, and the finally block then closes whichever set rs
	 * points to. A missing hash SQL key (MissingResourceException) or a JVM without SHA-256 yields
	 * null instead of an error.
	 */
	private User findUserImpl(String userId, String resKey) throws java.sql.SQLException {
		String sql =  getSql(resKey, sqlUpper(userId));	
		logger.info(sql);
		Connection con = ds.getConnection();
		try {
			Statement st = con.createStatement();
			try {
				ResultSet rs = st.executeQuery(sql);
				
				try {
					if (!rs.next()){ // Check if in DB
						try{
							MessageDigest sha256 = null;
							String sha256Hash = null;

							sha256 = MessageDigest.getInstance("SHA-256"); //getting instance => creating new hash
							// createUser also lower-cases the name before hashing it with the same
							// default-charset getBytes, so a user created there is found here
							// whatever case the login uses.
							sha256.update(userId.toLowerCase().getBytes()); //format the input (username) to byte and hash it.
							sha256Hash = ApacheConverter.encode(sha256.digest()); //Convert hash to readable format

							// The suffix check keeps the checked and unchecked variants paired:
							// db.sql.select.user.unchecked leads to
							// db.sql.select.user.unchecked.hash, and db.sql.select.user leads to
							// db.sql.select.user.hash.
							if (resKey.endsWith("unchecked"))
								sql = getSql("db.sql.select.user.unchecked.hash", sha256Hash);
							else
								sql = getSql("db.sql.select.user.hash" , sha256Hash);

							rs = st.executeQuery(sql); //.. Execute the new created sql Statement
							if (!rs.next())	// Check if in DB
								return null;
						}catch (NoSuchAlgorithmException e) {
							logger.error("Your JVM does not Support SHA-256 -> LDAP disabled");
							return null;
						}catch(MissingResourceException e){
							return null;
						}

					}
					// At this point rs sits on the row found by either the plain query or the hash
					// query.
					return createUserFromResult(rs);
				} finally {
					if (rs != null) rs.close();
				}
			} finally {
				if (st != null) st.close();
			}
		} finally {
			if (con != null) con.close();
		}
	}

	/**
	 * Only the exact string "J" counts as yes; null, "N" and lower-case "j" all give false.
	 */
	private boolean yes(String s) {
		return "J".equals(s);
	}



	/**
	 * Builds a space-separated role string and stores it on the user. Example: a type "S" user
	 * with one row for dialog X that allows read and write gets "tdiadmin tdiuser sironadmin
	 * sironuser X/R X/W". Any type other than "S" gets only "tdiuser sironuser", and type "M"
	 * additionally gets ManagerGlobal.
	 */
	public void updatePermissions(User user, String appCode) throws java.sql.SQLException {
		StringBuffer sb = new StringBuffer();

		// default roles
		if ("S".equals(user.getBenutzerTyp())) {
			sb.append("tdiadmin tdiuser sironadmin sironuser ");
		} else {
			sb.append("tdiuser sironuser ");
		}

		// ManagerGlobal role
		if ("M".equals(user.getBenutzerTyp())) {
			sb.append("ManagerGlobal ");
		}

		Connection con = null;
		try {
			String sql = getSql("db.sql.select.gwgfunk");
			logger.info(sql);
			con = ds.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			try {
				pstmt.setInt(1, user.getBenutzerNr());
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					if (!gwgfunkAnwendKzMatches(appCode, rs))
						continue;
					String dialog = notNullTrim(rs.getString("FDIALOGNAME"));
					// Each of the four access flags adds its own token, so one dialog can add up
					// to four tokens: /R, /W, /D and /C.
					if (yes(rs.getString("ZLESEZUGRIFF")))
						sb.append(dialog).append("/R ");
					if (yes(rs.getString("ZSCHREIBZUGRIFF")))
						sb.append(dialog).append("/W ");
					if (yes(rs.getString("ZLOESCHZUGRIFF")))
						sb.append(dialog).append("/D ");
					if (yes(rs.getString("ZPRUEFZUGRIFF")))
						sb.append(dialog).append("/C ");
				}
			} catch (SQLException e) {
				// An SQL error while the rows are being read is only logged. The user keeps the
				// default roles plus any tokens from rows read before the error. Errors while
				// getting the connection or preparing the statement still propagate.
				logger.info("could not load permissions: " + e);
			} finally {
				pstmt.close();
			}
		} finally {
			if (con != null) con.close();
		}

		// trim removes the trailing space that every append leaves behind.
		String roles = sb.toString().trim();
		user.setRoles(roles);
	}

	/**
	 * With useAnwendKz off, every row matches. Otherwise the codes must be equal, with one
	 * exception. Example: myCode "A" and row "X" gives true, myCode "E" and row "X" gives false,
	 * and myCode "A" and row "A" gives true. myCode must be non-null when the flag is on.
	 */
	private boolean gwgfunkAnwendKzMatches(String myCode, ResultSet rs) throws SQLException {
		if (!useAnwendKz)
			return true;

		// in GWGFUNK, rights stored with 'X' also apply to app code 'A'
		String dbCode = rs.getString("ANWEND_KZ");
		if ("A".equals(myCode) && "X".equals(dbCode))
			return true;

		return myCode.equals(dbCode);
	}

	/**
	 * New user creation based on LDAP data
	 *
	 */
	public synchronized User createUser(String username, String[] roles, String appCode, Map customUserDetails) throws java.sql.SQLException
	{
		// The method is synchronized on this DAO, so two calls on the same instance cannot both
		// pick the same free name in generateNewUsername. It returns null without writing anything
		// unless the release reports isGreater08xx.
		if( !new ReleaseDAOImpl(ds, schemaName).readRelease().isGreater08xx()){
			logger.error("User creation is only supported in SironAML Version >= 08");
			return null;
		}

		// The name is lower-cased before username generation and hashing, so the stored hash
		// matches the lower-cased hash that findUserImpl computes.
		username = username.toLowerCase();

		// Defaults come from the resources of the given app code. Entries in customUserDetails can
		// override them below.
		Resources appRes = AppCodeResources.instance(appCode);
		String defaultInstitustsNr 	= appRes.getString("tblogin.defaultInstNr");
		String defaultHauptAuGrp	= appRes.getString("tblogin.defaultHauptAuGrp");
		int defaultOrgEinheit 		= appRes.getInteger("tblogin.defaultOrgEinheit");
	
		String servManNum	 = null;
		String telephone	 = null;
		String fax			 = null;
		String mailAddr		 = null;
		String anrede 		 = null;
		String vorname		 = null;
		String nachname		 = null;
		// The configured institute number must be exactly six characters and wrapped in double
		// quotes; substring(1,5) keeps the four inner characters. Example: a quoted value "0001"
		// of six characters becomes 0001, while an unquoted 0001 is rejected and null is returned.
		if(defaultInstitustsNr.length() != 6
			|| !defaultInstitustsNr.startsWith("\"")
			|| !defaultInstitustsNr.endsWith("\""))
		{
			logger.error("Incorrect InstNr: '"+defaultInstitustsNr+"' LDAP UserCreation stopped");
			return null;
		}
		else
		{
			defaultInstitustsNr = defaultInstitustsNr.substring(1,5);
		}
		
		// For the String fields, a key that is present with a null value replaces the default with
		// null. For orgUnit, a null value keeps the default. A value of the wrong type throws
		// ClassCastException.
		if(customUserDetails != null){
			//UserDetails
			defaultInstitustsNr	= nullSafeReadMap(customUserDetails, "clientID"		, defaultInstitustsNr);
			defaultHauptAuGrp	= nullSafeReadMap(customUserDetails, "initGrp"			, defaultHauptAuGrp);
			defaultOrgEinheit	= nullSafeReadMap(customUserDetails, "orgUnit"		, defaultOrgEinheit);
			servManNum   		= nullSafeReadMap(customUserDetails, "csMNo"			, servManNum);
			mailAddr 			= nullSafeReadMap(customUserDetails, "mailAddi"		, mailAddr);
			telephone 			= nullSafeReadMap(customUserDetails, "telNum"			, telephone);
			fax 				= nullSafeReadMap(customUserDetails, "faxNum"			, fax);
			anrede				= nullSafeReadMap(customUserDetails, "userTitle"		, anrede);
			vorname				= nullSafeReadMap(customUserDetails, "userFirstName"		, vorname);
			nachname			= nullSafeReadMap(customUserDetails, "userLastName"		, nachname);
		}
		// This check runs before any connection is opened, so a bad title leaves the database
		// untouched.
		if((anrede != null) 
		  && !(FEMALE.equalsIgnoreCase(anrede) || MALE.equalsIgnoreCase(anrede)))
			throw new IllegalArgumentException("Your External API sent a wrong value: title="+anrede
					+" The title has to be M for male (Mr.) and F for female (Ms.).");
		
		// The 17-digit timestamp runs from year to milliseconds. All rows of this user take it
		// from the single aktdat, so they share one creation time.
		SimpleDateFormat dateFormat17 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date aktdat = new Date();
		
		Connection con = null;
		PreparedStatement pstmt = null;
		String newusername = null;
		ResultSet rs = null;
		try {
			con = ds.getConnection();
			// With auto-commit off, the user row and all rights rows become visible together at
			// commit, or are rolled back by the SQLException handler.
			con.setAutoCommit(false);
			// getInstLang throws SQLException when the institute has no language for this app
			// code, which rolls back before any insert.
			String lang = getInstLang(con, defaultInstitustsNr, appCode);

			// This flag decides in filterFktRes whether the password-change menu function is
			// copied from the standard type.
			boolean kennwortRechtErstellen = appRes.getOptionalBoolean("tblogin.PasswordRightCreationAllowed", false);
			
			// Generate a unique and valid Username
			newusername = generateNewUsername(username, con);
			pstmt = con.prepareStatement(getSql("db.sql.insert.user"));
			pstmt.setString(1, newusername);
			// The user number is the next key for GWGBENUT from the key table GWGGENKEY, drawn on
			// this same connection.
			int userNr = GenkeyDAO.nextGenKeyNONTransactional(con, schemaPrefix + "GWGGENKEY", schemaPrefix + "GWGBENUT");
			
			pstmt.setInt(2, userNr);
			// Uses the last name from the details if given; otherwise the user name, cut to 40
			// characters.
			pstmt.setString(3, userLastName(username, nachname));
			pstmt.setString(4, dateFormat17.format(aktdat));
			// roles[0] is stored as the main role, so roles must contain at least one entry.
			pstmt.setString(5, roles[0]);
			pstmt.setString(6, defaultInstitustsNr);				//Institut der Erstellung
			pstmt.setString(7, lang);								//Sprache des Instituts
			
			pstmt.setString(8, dateFormat.format(aktdat));
			pstmt.setString(9, "/////////////////////w==");
			pstmt.setString(10, defaultInstitustsNr);				//Institut der Gueltigkeit
			pstmt.setString(11, dateFormat17.format(aktdat));
			
			pstmt.setInt(12, defaultOrgEinheit);
			String sha256hash = null;
			try {
				MessageDigest sha256;
				sha256 = MessageDigest.getInstance("SHA-256");
				sha256.update(username.getBytes());
				sha256hash = ApacheConverter.encode(sha256.digest());
				
			} catch (NoSuchAlgorithmException e) {
				logger.error("Your JVM does not Support SHA-256 -> LDAP UserCreation stopped");
				return null;
			}
			pstmt.setString(13, sha256hash);
			
			// Optional details that are absent are bound as SQL NULL with the given column type
			// rather than as empty strings.
			nullSafePstmtSetter(pstmt, 14, servManNum, Types.CHAR);
			nullSafePstmtSetter(pstmt, 15, mailAddr, Types.VARCHAR);
			nullSafePstmtSetter(pstmt, 16, telephone, Types.VARCHAR);
			nullSafePstmtSetter(pstmt, 17, fax, Types.VARCHAR);
			nullSafePstmtSetter(pstmt, 18, anrede, Types.CHAR);
			nullSafePstmtSetter(pstmt, 19, vorname, Types.VARCHAR);
			if (logger.isInfoEnabled()){
				logger.info("Creating User with the following data:"
						+ "\n Username = "+newusername
						+"\n AppCode= "			+appCode
						+"\n InstNr= "			+defaultInstitustsNr
						+"\n InitGrp= "			+ defaultHauptAuGrp
						+"\n OrgUnit = "		+defaultOrgEinheit
						+"\n MainRole = " 	+roles[0]
						+"\n Language = "		+lang);
			}
			pstmt.executeUpdate();
			
			// now create the GWGFUNZU, GWGBENUR, GWGKTOR, GWGAGZU & EPAYSYSR
			Set<String> userRechteTypen = new HashSet<String>();
			Set<String> userRechte = new HashSet<String>();
			Set<String> kuArt = new HashSet<String>();
			Set<String> ktArt = new HashSet<String>();
			Set<String> ausGrp = new HashSet<String>();
			Set<String> zvsSys = new HashSet<String>();

			for (String role : roles) {
				boolean benTypStd = false;
				String aktuelleRolle = role;
				String instNr = defaultInstitustsNr;
				
				// The previous statement is closed first: the user insert on the first pass, and
				// on later passes one that is already closed, which JDBC treats as a no-op.
				pstmt.close();
				pstmt = con.prepareStatement(getSql("db.sql.select.tbstdtyp"));
				pstmt.setString(1, aktuelleRolle);
				pstmt.setString(2, instNr);
				rs = pstmt.executeQuery();
				
				// If no standard type exists for the role at the institute, the lookup is retried
				// with "-1  ", which is padded to the same four characters as an institute number.
				// On success, instNr stays "-1  " for this role's lookups that depend on its own
				// scope. A role with no row at all adds nothing.
				if (!rs.next()) {
					instNr = "-1  ";
					pstmt.setString(2, instNr);
					rs = pstmt.executeQuery();
					if (rs.next())
						benTypStd = true;
				} else
					benTypStd = true;

				if (benTypStd) {
					Map<String, String> eigeneFKT = new HashMap<String, String>();
					// Maps each app code to the institute whose function rows apply: the role's
					// instNr when the EIGENEFKT flag is "J", otherwise "-1  ". Example: with a
					// role found for 0001, AML_EIGENEFKT "J" maps A to 0001, while "N" maps A to
					// "-1  ".
					eigeneFKT.put("A", (rs.getString("AML_EIGENEFKT").equals("J") ? instNr : "-1  "));
					eigeneFKT.put("E", (rs.getString("EMB_EIGENEFKT").equals("J") ? instNr : "-1  "));
					eigeneFKT.put("M", (rs.getString("MM_EIGENEFKT").equals("J") ? instNr : "-1  "));
					eigeneFKT.put("P", (rs.getString("PEP_EIGENEFKT").equals("J") ? instNr : "-1  "));
					eigeneFKT.put("C", (rs.getString("MCA_EIGENEFKT").equals("J") ? instNr : "-1  "));

					// These four flags choose, in the same way, which institute the customer type,
					// account type, group and payment system queries use.
					boolean aml_eigeneKDA = rs.getString("AML_EIGENEKDA").equals("J");
					boolean aml_eigeneKTA = rs.getString("AML_EIGENEKTA").equals("J");
					boolean aml_eigeneAG = rs.getString("AML_EIGENEAG").equals("J");
					boolean emb_eigeneZVS = rs.getString("EMB_EIGENEZVS").equals("J");
					// Values from rs are copied out before the statement is closed, because
					// closing the statement also closes its ResultSet.
					pstmt.close();

					try {	//funzu
						pstmt = con.prepareStatement(getSql("db.sql.select.tbstdfkt"));
						pstmt.setString(1, aktuelleRolle);
						rs = pstmt.executeQuery();
						filterFktRes(eigeneFKT, rs, kennwortRechtErstellen, userRechteTypen, userRechte);
					} finally {
						if (pstmt != null){
							pstmt.close();
						}
					}
					
					try {	//kuart
						pstmt = con.prepareStatement(getSql("db.sql.select.tbstdkda"));
						pstmt.setString(1, aktuelleRolle);
						pstmt.setString(2, (aml_eigeneKDA ? instNr : "-1  "));
						pstmt.setString(3, defaultInstitustsNr);
						rs = pstmt.executeQuery();
						while (rs.next()) {
							// The app code and the type are concatenated; the GWGBENUR loop later
							// takes the first character back as the app code.
							kuArt.add(rs.getString("INST_ANWEND_KZ") + rs.getString("INST_KU_ART"));
						}
					} finally {
						if (pstmt != null){
							pstmt.close();
						}
					}
					
					try {	//ktart
						pstmt = con.prepareStatement(getSql("db.sql.select.tbstdkta"));
						pstmt.setString(1, aktuelleRolle);
						pstmt.setString(2, (aml_eigeneKTA ? instNr : "-1  "));
						pstmt.setString(3, defaultInstitustsNr);
						rs = pstmt.executeQuery();
						while (rs.next()) {
							ktArt.add(rs.getString("INST_ANWEND_KZ") + rs.getString("INST_KT_ART"));
						}
					} finally {
						if (pstmt != null){
							pstmt.close();
						}
					}

					try {	//agzu
						pstmt = con.prepareStatement(getSql("db.sql.select.tbstdag"));
						pstmt.setString(1, aktuelleRolle);
						pstmt.setString(2, (aml_eigeneAG ? instNr : "-1  "));
						pstmt.setString(3, defaultInstitustsNr);
						rs = pstmt.executeQuery();
						while (rs.next()) {
							ausGrp.add(rs.getString("INST_ANWEND_KZ") + rs.getString("INST_AG_KUERZEL"));
						}
					} finally {
						if (pstmt != null){
							pstmt.close();
						}
					}

					try {	//zvs
						pstmt = con.prepareStatement(getSql("db.sql.select.tbstdzvs"));
						pstmt.setString(1, aktuelleRolle);
						pstmt.setString(2, (emb_eigeneZVS ? instNr : "-1  "));
						pstmt.setString(3, defaultInstitustsNr);
						rs = pstmt.executeQuery();
						while (rs.next()) {
							// The release is read again for every row. Before release 10 the
							// system comes from ZVS_PAYMENTSYSTEM, from 10 on from
							// INST_PAYMENTSYSTEM. In both cases RECHT goes first, as a single
							// character.
							if(!new ReleaseDAOImpl(ds, schemaName).readRelease().is10xx())
								zvsSys.add(rs.getString("RECHT") + rs.getString("ZVS_PAYMENTSYSTEM"));
							else
								zvsSys.add(rs.getString("RECHT") + rs.getString("INST_PAYMENTSYSTEM"));
						}
					} finally {
						if (pstmt != null){
							pstmt.close();
						}
					}
				}
			}

			try {
				//update GWGFUNZU
				pstmt = con.prepareStatement(getSql("db.sql.insert.funzu"));
				// Parameters that stay the same for every row are bound once. JDBC keeps bound
				// values across executions, so the loop only rebinds the key, the three flags and
				// the function id.
				pstmt.setString(5, dateFormat17.format(aktdat));
				pstmt.setInt(7, userNr);
				for (Iterator<String> it = userRechteTypen.iterator(); it.hasNext();) {
					String rechtID = it.next();
					// Each rights row gets its own key. The flags are "J" if the matching suffix
					// was collected. Example: function 17 with only 17_LESEZUGRIFF collected gives
					// J, N, N. A non-numeric function id throws NumberFormatException.
					pstmt.setInt(1, GenkeyDAO.nextGenKeyNONTransactional(con, schemaPrefix + "GWGGENKEY", schemaPrefix + "GWGFUNZU"));
					pstmt.setString(2, (userRechte.contains(rechtID + "_LESEZUGRIFF") ? "J" : "N"));
					pstmt.setString(3, (userRechte.contains(rechtID + "_SCHREIBZUGRIFF") ? "J" : "N"));
					pstmt.setString(4, (userRechte.contains(rechtID + "_LOESCHZUGRIFF") ? "J" : "N"));
					pstmt.setInt(6, Integer.parseInt(rechtID));
					pstmt.executeUpdate();
				}
			} finally {
				if (pstmt != null){
					pstmt.close();
				}
			}
			
			try {
				// update GWGBENUR
				pstmt = con.prepareStatement(getSql("db.sql.insert.benur"));
				pstmt.setString(1, dateFormat17.format(aktdat));
				pstmt.setInt(2, userNr);
				pstmt.setString(4, defaultInstitustsNr);
				for (Iterator<String> it = kuArt.iterator(); it.hasNext();) {
					String sKuArt = it.next();
					String sAnwendKz = sKuArt.substring(0, 1);
					sKuArt = sKuArt.substring(1);
					// A customer type is inserted only if it exists for this institute and app
					// code; the others are dropped without notice. The same holds for account
					// types, groups and payment systems below.
					if (kuArtExists(con, sKuArt, defaultInstitustsNr, sAnwendKz)){
						pstmt.setString(3, sKuArt);
						pstmt.setString(5, sAnwendKz);
						pstmt.executeUpdate();
					}
				}
			} finally {
				if (pstmt != null){
					pstmt.close();
				}
			}
			
			try {
				//update GWGKTOR
				pstmt = con.prepareStatement(getSql("db.sql.insert.ktor"));
				pstmt.setString(1, dateFormat17.format(aktdat));
				pstmt.setInt(2, userNr);
				pstmt.setString(4, defaultInstitustsNr);
				for (Iterator<String> it = ktArt.iterator(); it.hasNext();) {
					String sKtArt = it.next();
					String sAnwendKz = sKtArt.substring(0, 1);
					sKtArt = sKtArt.substring(1);
					if (ktArtExists(con, sKtArt, defaultInstitustsNr, sAnwendKz)){
						pstmt.setString(3, sKtArt);
						pstmt.setString(5, sAnwendKz);
						pstmt.executeUpdate();
					}
				}
			} finally {
				if (pstmt != null){
					pstmt.close();
				}
			}
			
			try {
				//update GWGAGZU
				pstmt  = con.prepareStatement(getSql("db.sql.insert.agzu"));
				pstmt.setString(1, dateFormat17.format(aktdat));
				pstmt.setInt(2, userNr);
				pstmt.setString(4, defaultInstitustsNr);
				for (Iterator<String> it = ausGrp.iterator(); it.hasNext();) {
					String agKuerzel = it.next();
					String sAnwendKz = agKuerzel.substring(0, 1);
					agKuerzel = agKuerzel.substring(1);
					if (ausGrpExists(con, agKuerzel, defaultInstitustsNr, defaultOrgEinheit, sAnwendKz)){
						pstmt.setString(3, agKuerzel);
						pstmt.setString(5, sAnwendKz);
						// A group is marked as the main group ("J") when its trimmed code equals
						// the configured defaultHauptAuGrp; all other groups get "N".
						pstmt.setString(6, (agKuerzel.trim().equals(defaultHauptAuGrp) ? "J" : "N"));
						pstmt.executeUpdate();
					}
				}
			} finally {
				if (pstmt != null){
					pstmt.close();
				}
			}
			
			try {
				//update EPAYSYSR
				pstmt = con.prepareStatement(getSql("db.sql.insert.epaysysr"));
				pstmt.setString(2, defaultInstitustsNr);
				pstmt.setInt(3, userNr);
				pstmt.setString(5, dateFormat17.format(aktdat));
				for (Iterator<String> it = zvsSys.iterator(); it.hasNext();) {
					String sZvsSys = it.next();
					// substring(1) is the payment system, and the leading character, bound as
					// parameter 4, is the RECHT value.
					if (zvsExists(con, sZvsSys.substring(1), defaultInstitustsNr)){
						pstmt.setString(1, sZvsSys.substring(1));
						pstmt.setString(4, sZvsSys.substring(0, 1));
						pstmt.executeUpdate();
					}
				}
			} finally {
				if (pstmt != null){
					pstmt.close();
				}
			}
			
			con.commit();
		}catch(SQLException e){
			if (con != null)
				con.rollback();
			logger.error("Error Creating new User from LDAP Data.");
			logger.error(e.toString(), e);
			throw e;
		}finally {

			if (rs != null){
				rs.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
			
			if (con != null) {
				con.close();
			}
		}
		
		// The user is read back with the generated name, so the caller gets the stored row as
		// findUser maps it, including the user number.
		return findUser(newusername);
	}

	/**
	 * Example: with no last name, a 45-character user name is cut to its first 40 characters, and
	 * a 12-character name is used unchanged.
	 */
	private String userLastName(String username, String nachname) {
		if (nachname != null)
			return nachname;

		return username.length() <= 40 ? username : username.substring(0, 40);
	}

	/**
	 * Only a missing key gives the default; a key that is present with a null value returns null.
	 */
	private String nullSafeReadMap(Map map, String key, String defaultValue){
		if (map.containsKey(key))
			return (String)map.get(key);
		else
			return defaultValue;
	}
	/**
	 * A missing key and a null value both keep oldvalue; a non-Integer value throws
	 * ClassCastException.
	 */
	private int nullSafeReadMap(Map map, String key, int oldvalue){
		if (map.containsKey(key)) {
			Integer integer = (Integer)map.get(key);
			if (integer != null)
				return integer;
		}
		return oldvalue;
	}

	/**
	 * A null value is bound as SQL NULL of the given type, so the driver does not have to guess
	 * the type of a null string.
	 */
	private void nullSafePstmtSetter(PreparedStatement pstmt, int parmNr, String value, int type)
			throws SQLException {
		if (value == null)
			pstmt.setNull(parmNr, type);
		else
			pstmt.setString(parmNr, value);
	}

	/**
	 * Keeps a standard function row only if its STD_INSTITUTSNR equals the institute chosen for
	 * its app code in eigeneFktInstNr. The password-change menu is kept only when
	 * kennwortRechtErstellen is true. Rows with an app code other than A, E, M, P or C are never
	 * kept. Example: code A mapped to "-1  ", a row with "-1  " and DIALOGNAME Menu on a release
	 * that is not 10.12, and the flag false gives a skipped row.
	 */
	private void filterFktRes(Map<String, String> eigeneFktInstNr, ResultSet rs, boolean kennwortRechtErstellen,
			Set<String> userRechteTypen, Set<String> userRechte) throws SQLException {
		String anwendKz;
		String instNr;
		String fktName;
		String fktNr;
		String canChangePwdRole;
		while (rs.next()) {
			anwendKz = rs.getString("ANWEND_KZ");
			instNr = rs.getString("STD_INSTITUTSNR");
			fktName = rs.getString("DIALOGNAME").trim();
			fktNr = rs.getString("FKT_FUNKTIONSID");
			canChangePwdRole = "Menu";

			// On a 10.12 release of the row's institute and app code, the password-change dialog
			// is named MenuD instead of Menu.
			if (Utils.getRelease(instNr, anwendKz).is1012xx()) {
				canChangePwdRole = "MenuD";
			}

			if (((
					"A".equals(anwendKz) && eigeneFktInstNr.get("A").equals(instNr))
					|| ("E".equals(anwendKz) && eigeneFktInstNr.get("E").equals(instNr))
					|| ("M".equals(anwendKz) && eigeneFktInstNr.get("M").equals(instNr))
					|| ("P".equals(anwendKz) && eigeneFktInstNr.get("P").equals(instNr))
					|| ("C".equals(anwendKz) && eigeneFktInstNr.get("C").equals(instNr))
					)
					&& (!fktName.equals(canChangePwdRole) || kennwortRechtErstellen)) {
				userRechteTypen.add(fktNr);
				if (rs.getString("LESEZUGRIFF").equals("J"))
					userRechte.add(fktNr + "_LESEZUGRIFF");
				if (rs.getString("SCHREIBZUGRIFF").equals("J"))
					userRechte.add(fktNr + "_SCHREIBZUGRIFF");
				if (rs.getString("LOESCHZUGRIFF").equals("J"))
					userRechte.add(fktNr + "_LOESCHZUGRIFF");
			}
		}
	}
	/**
	 * Returns the first column of the first row. If no row exists it throws SQLException, which
	 * createUser handles like any database failure.
	 */
	private String getInstLang(Connection con, String instNr, String appcode) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = con.prepareStatement(getSql("db.sql.select.sprache"));
			pstmt.setString(1, instNr);
			pstmt.setString(2, appcode);
			rs = pstmt.executeQuery();
			if (!rs.next()){
				throw new SQLException("No Language for Institut = "+instNr+" found.");
			}
			return rs.getString(1);
		} finally {
			try {
				if (rs != null){
					rs.close();
				}
			} finally {
				if (pstmt != null){
					pstmt.close();
				}
			}
		}
	}
	/**
	 * Returns true if the check query returns at least one row. The nested finally blocks close
	 * the statement even when closing the result set throws; the other check methods below do the
	 * same.
	 */
	private boolean kuArtExists(Connection con, String kuArt, String instNr, String appcode) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = con.prepareStatement(getSql("db.sql.select.checkKuArt"));
			pstmt.setString(1, instNr);
			pstmt.setString(2, appcode);
			pstmt.setString(3, kuArt);
			rs = pstmt.executeQuery();
			return rs.next();
		} finally {
			try {
				if (rs != null){
					rs.close();
				}
			} finally {
				if (pstmt != null){
					pstmt.close();
				}
			}
		}
	}
	private boolean ktArtExists(Connection con, String ktArt, String instNr, String appcode) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = con.prepareStatement(getSql("db.sql.select.checkKtArt"));
			pstmt.setString(1, instNr);
			pstmt.setString(2, appcode);
			pstmt.setString(3, ktArt);
			rs = pstmt.executeQuery();
			return rs.next();
		} finally {
			try {
				if (rs != null){
					rs.close();
				}
			} finally {
				if (pstmt != null){
					pstmt.close();
				}
			}
		}
	}
	/**
	 * Unlike the other checks, groups are also filtered by organisational unit, so a group of
	 * another unit of the same institute is not inserted.
	 */
	private boolean ausGrpExists(Connection con, String ausGrp, String instNr, int orgEin, String appcode) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = con.prepareStatement(getSql("db.sql.select.checkAusGrp"));
			pstmt.setInt(1, orgEin);
			pstmt.setString(2, instNr);
			pstmt.setString(3, appcode);
			pstmt.setString(4, ausGrp);
			rs = pstmt.executeQuery();
			return rs.next();
		} finally {
			try {
				if (rs != null){
					rs.close();
				}
			} finally {
				if (pstmt != null){
					pstmt.close();
				}
			}
		}
	}
	private boolean zvsExists(Connection con, String zvsSys, String instNr) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = con.prepareStatement(getSql("db.sql.select.checkZvs"));
			pstmt.setString(1, instNr);
			pstmt.setString(2, zvsSys);
			rs = pstmt.executeQuery();
			return rs.next();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} finally {
				if (pstmt != null)
					pstmt.close();
			}
		}
	}

	/**
	 * Cuts the name to 10 characters, then appends a counter, cutting the base further so the
	 * result stays at 10 characters. Example: "abcdefghijkl" becomes "abcdefghij"; if that is
	 * taken, "abcdefghi1", then "abcdefghi2", and at counter 10 "abcdefgh10". A short "abc"
	 * becomes "abc1" when taken.
	 */
	private String generateNewUsername(String username, Connection con)
			throws SQLException {
		String newusername = username
				= username.length() <= 10 ? username.toLowerCase() : username
						.substring(0, 10).toLowerCase();
		Set<String> users = getAllUsernames(con);

		// valid and unique username
		long counter = 0;
		// Uniqueness is checked against the names and aliases read once at the start. The
		// candidate is lower-case and so are the stored entries.
		while (users.contains(newusername)) {
			++counter;
			if (username.length() + Long.toString(counter).length() <= 10) {
				newusername = username + counter;
			} else {
				newusername = username.substring(0,
						username.length()
								- (Long.toString(counter).length()))
						+ counter;
			}
		}
		return newusername;
	}

	/**
	 * Get all existing usernames and aliases from GWGBENUT
	 *
	 * @param con
	 *            Database connection
	 * @return Set containing all existing usernames and aliases
	 * @throws SQLException
	 */
	private Set<String> getAllUsernames(Connection con) throws SQLException {
		Set<String> users = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(getSql("db.sql.select.allusers"));
			// Each row adds both the login name and the alias, trimmed and lower-cased, so a new
			// name may not match an existing alias either.
			if (rs.next()) {
				users = new HashSet<String>();
				do {
					users.add(rs.getString(1).trim().toLowerCase());
					users.add(notNullTrim(rs.getString(2)).toLowerCase());
				} while (rs.next());
			}
			return users;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} finally {
				if (rs != null)
					rs.close();
			}
		}
	}

	/**
	 * Binds the password and the valid-from date as yyyyMMdd; gueltigAb must be non-null. One or
	 * two updated rows are accepted. Zero or more than two are logged and raise
	 * IllegalStateException.
	 */
	public void updatePassword(String userId, String passwd, Date gueltigAb)
			throws java.sql.SQLException {
		Connection con = null;
		try {
			String sql = getSql("db.sql.update.password", sqlUpper(userId));
			logger.info(sql);
			con = ds.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			try {

				pstmt.setString(1, passwd);
				pstmt.setString(2, dateFormat.format(gueltigAb));

				int updCnt = pstmt.executeUpdate();
				if (updCnt < 1 || updCnt > 2) {
					String err = "could not update Password for: " + userId
							+ " - " + updCnt;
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
	 * Updates LoginCount and Locking state of user; historized if
	 * historize=true and the user gets locked
	 */
	public void updateLoginCount(int benutzerNr, boolean gesperrt,
			int loginCount) throws java.sql.SQLException {
		// Only locking with historize on uses the Historizer. Unlocking or plain count updates
		// always go through the direct SQL update.
		if (historize && gesperrt) {
			updateLoginCountHistorized(benutzerNr, gesperrt, loginCount);
		} else {
			updateLoginCountWithoutHistory(benutzerNr, gesperrt, loginCount);
		}
	}

	/**
	 * Sets the lock flag, the failed-login count and ERFASSER "SYSTEM" on the GWGBENUT row with
	 * this user number. With tblogin.user.4ap on, the update is further restricted to rows with
	 * GEPRUEFT_JN "J".
	 */
	private void updateLoginCountHistorized(int benutzerNr, boolean gesperrt,
			int loginCount) throws SQLException {
		Connection con = ds.getConnection();
		try {
			Historizer historizer = new Historizer(con, null,
					schemaName, "GWGBENUT");

			Map<String, Object> values = new HashMap<String, Object>();
			values.put("GESPERRT_JN", gesperrt ? "J" : "N");
			values.put("KW_FEHLVERSUCHE", new Integer(loginCount));
			values.put("ERFASSER", "SYSTEM");

			Map<String, Object> where = new HashMap<String, Object>();
			where.put(BENUTZERNR, new Integer(benutzerNr));

			if (res.getOptionalBoolean("tblogin.user.4ap", false)) {
				where.put("GEPRUEFT_JN", "J");
			}

			// for updating a locked user
			historizer.update(values, where, Historizer.UpdateMode.ALWAYS);
		} finally {
			con.close();
		}
	}

	/**
	 * Requires exactly one updated row; any other count is logged and raises
	 * IllegalStateException.
	 */
	private void updateLoginCountWithoutHistory(int benutzerNr,
			boolean gesperrt, int loginCount) throws java.sql.SQLException {
		Connection con = null;
		try {
			String sql = getSql("db.sql.update.logincount", Integer.toString(benutzerNr));
			logger.info(sql);
			con = ds.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			try {
				pstmt.setString(1, gesperrt ? "J" : "N");
				pstmt.setInt(2, loginCount);

				int updCnt = pstmt.executeUpdate();
				if (updCnt != 1) {
					String err = "could not update Login Count for user " + benutzerNr + " - "
							+ updCnt;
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
	 * Creates User
	 */
	protected User createUserFromResult(ResultSet rs)
			throws java.sql.SQLException {
		// Columns read directly must exist, otherwise SQLException propagates. ORGEINHEIT,
		// LOGINALIAS, HIST_KZ, INSTITUTSNR and USERHASH are optional: when one is absent, its
		// field keeps whatever the new User already holds.
		User u = new User();
		u.setBenutzerNr(rs.getInt(BENUTZERNR));
		u.setBenutzerTyp(rs.getString(BENUTZERTYP));
		u.setBenutzerName(notNullTrim(rs.getString(BENUTZERNAME)));
		u.setFehlVersuche(rs.getInt(KW_FEHLVERSUCHE));
		u.setGesperrt("J".equals(rs.getString(GESPERRT_JN)));
		try {
			// A null or blank KW_GUELTAB gives a null date. An unparseable value is logged as a
			// warning and also gives null, rather than failing the lookup.
			String date = rs.getString(KW_GUELTAB);
			u.setGueltigAb(null);
			if (date != null && date.trim().length() > 0) {
				u.setGueltigAb(dateFormat.parse(date));
			}
		} catch (ParseException e) {
			logger.warn(e);
			u.setGueltigAb(null);
		}
		try {
			u.setOrgUnitId(rs.getInt(ORGEINHEIT));
		} catch (SQLException e) {
			// ignore missing column
		}
		u.setKennwort(notNullTrim(rs.getString(KENNWORT)));
		u.setSprache(rs.getString(SPRACHE));
		u.setLoginName(notNullTrim(rs.getString(LOGINNAME)));
		u.setFkLfdNr(rs.getObject(FK_LFD_NR));
		
		try {
			u.setLoginAlias(rs.getString(LOGINALIAS));
		} catch (SQLException e) {
			// ignore missing column
		}
		try {
			u.setHistKz(rs.getString(HIST_KZ));
		} catch (SQLException e) {
			// ignore missing column
		}
		try {
			u.setInstNr(rs.getString(INSTITUTSNR));
		} catch (SQLException e) {
			// ignore missing column
		}
		try{
			u.setUserHash(rs.getString(USERHASH));
		} catch(SQLException e) {
			// ignore missing column
		}
		return u;
	}

	/**
	 * The reverse of the KW_GUELTAB parsing: a date becomes yyyyMMdd text, and null stays null.
	 */
	protected String formatGueltigAb(Date date) {
		if (date == null)
			return null;
		return dateFormat.format(date);
	}

	/**
	 * logs login date/time
	 */
	public void logLastLogin(String appCode, String userId, int status)
			throws java.sql.SQLException {
		// Does nothing on a 10.12 release. Otherwise it updates the last-login row of this user
		// and app code; if no row was updated, it inserts one, so the first login creates the row
		// and later logins overwrite it.
		if (new ReleaseDAOImpl(ds, schemaName).readRelease().is1012xx())
			return;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String now = sdf.format(new Date());
		Connection con = ds.getConnection();
		try {
			String sql = getSql("db.sql.update.loglastlogin", sqlUpper(userId));
			logger.info(sql);
			PreparedStatement pstmt = con.prepareStatement(sql);
			try {
				pstmt.setInt(1, status);
				pstmt.setString(2, now);
				pstmt.setString(3, appCode);
				if (0 == pstmt.executeUpdate()) {
					sql = getSql("db.sql.insert.loglastlogin", sqlUpper(userId));
					// The update statement is closed before pstmt is reassigned; the finally block
					// then closes the insert statement.
					pstmt.close();
					pstmt = con.prepareStatement(sql);
					pstmt.setString(1, notNullTrim(userId));
					pstmt.setInt(2, status);
					pstmt.setString(3, now);
					pstmt.setString(4, appCode);
					if (1 != pstmt.executeUpdate()) {
						String err = "could not log last login date/time for: "
								+ userId;
						logger.error(err);
						throw new IllegalStateException(err);
					}
				}
			} finally {
				pstmt.close();
			}
		} finally {
			con.close();
		}
	}

	public int countLastLoginEntries() throws java.sql.SQLException {
		Connection con = ds.getConnection();
		try {
			String sql = getSql("db.sql.count.loglastlogin");
			Statement stmt = con.createStatement();

			try {
				ResultSet rs = stmt.executeQuery(sql);
				// Returns -1 when the count query returns no row at all, which callers can tell
				// apart from a count of 0.
				if (!rs.next())
					return -1;
				return rs.getInt(1);
			} finally {
				stmt.close();
			}
		} finally {
			con.close();
		}
	}

	/**
	 * returns: username
	 */
	public String findAlias(String alias) throws java.sql.SQLException {
		// Returns the LOGINNAME of the first row matching the alias, or null when there is none.
		Connection con = null;

		try {
			String sql = getSql("db.sql.select.alias", sqlUpper(alias));
			logger.info(sql);

			con = ds.getConnection();

			Statement st = con.createStatement();
			try {
				ResultSet rs = st.executeQuery(sql);
				if (!rs.next())
					return null;

				return rs.getString(LOGINNAME);
			} finally {
				st.close();
			}
		} finally {
			if (con != null)
				con.close();
		}
	}

	/**
	 * Lets callers see whether GWGFUNK rights are filtered by app code.
	 */
	public boolean isUseAnwendKz() {
		return useAnwendKz;
	}

}
