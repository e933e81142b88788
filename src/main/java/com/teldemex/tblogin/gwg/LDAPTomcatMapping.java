/*
 * Loads an XML file that maps LDAP role names to AML role names, and serves lookups from it
 * through one lazily created shared instance. The constructor first fills a fixed table of AML
 * role short codes. It then sets up a Digester so that each Tomcat-LDAP-Mapping/Mapping element
 * calls addMappingEntry with that element's AML-Role and LDAP-Role attributes. Finally it parses
 * either the file named by the tblogin.LDAPTomcatMappingPath resource or the
 * LDAP-Tomcat-Mapping.xml resource beside this class. addMappingEntry fills one lookup map and two
 * parallel lists in document order, and getLDAPMapping and getRoleHierarchy read those later.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.tbutils.res.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class LDAPTomcatMapping {
	/**
	 * Keyed by LDAP role with the AML role as value, so a later Mapping element with the same LDAP
	 * role replaces the earlier AML role; reset to null if parsing fails with a SAX or IO error.
	 */
	private Map<String,String> ldapMapping = null;
	/**
	 * Index i of this list and of amlHierarchy always come from the same Mapping element, and
	 * duplicates are kept.
	 */
	private ArrayList<String>  ldapHierarchy = null;
	private ArrayList<String>  amlHierarchy = null;
	private Map<String,String> amlShortMapping = null;
	private static Logger logger = Logger.getLogger(LDAPTomcatMapping.class);

	protected LDAPTomcatMapping() {
		// this is a singleton...
		try {
			ldapMapping = new HashMap<String,String>();
			amlShortMapping = new HashMap<String, String>();
			ldapHierarchy = new ArrayList<String>();
			amlHierarchy = new ArrayList<String>();
			Digester digester = new Digester();
			Resources res = Resources.instance();
			
			// short codes of the AML roles
			amlShortMapping.put("ml_officer", 		"G");
			amlShortMapping.put("service_manager", 	"K");
			amlShortMapping.put("case_manager", 	"F");
			amlShortMapping.put("auditor", 			"R");
			amlShortMapping.put("global_manager", 	"M");
			amlShortMapping.put("admin",			"A");
			amlShortMapping.put("embargo_officer",	"B");
			amlShortMapping.put("super_user",		"S");
			amlShortMapping.put("preclearing",      "P");
			// A null path, when the resource is not set, selects the classpath copy below.
			String path = res.getOptionalString("tblogin.LDAPTomcatMappingPath", null);
			
			// do not resolve external entities in the mapping file
			try {
				digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
				digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException | SAXException e) {
				logger.warn("Tomcat Group Mapping: could not disable external entities", e);
			}
			
			// Pushing this instance makes it the target of addMappingEntry for every matched
			// Mapping element.
			digester.push(this);
			digester.addCallMethod("Tomcat-LDAP-Mapping/Mapping", "addMappingEntry", 2);
			digester.addCallParam("Tomcat-LDAP-Mapping/Mapping", 0, "AML-Role");
			digester.addCallParam("Tomcat-LDAP-Mapping/Mapping", 1, "LDAP-Role");
			
			if (path != null) {
				digester.parse(new File(path));
				if (logger.isInfoEnabled()) {
					logger.info("Tomcat Group Mapping: Loading Mapping File from: '" + path + "'");
				}
			} else {
				if (logger.isInfoEnabled()) {
					logger.info("Tomcat Group Mapping: Loading Mapping File from classpath.");
				}
				// The relative name is resolved in this class's package, and a missing resource
				// ends construction with an IllegalArgumentException.
				InputStream is = LDAPTomcatMapping.class.getResourceAsStream("LDAP-Tomcat-Mapping.xml");
				if (is == null) {
					throw new IllegalArgumentException("LDAP-Tomcat-Mapping.xml file was not found");
				}
				digester.parse(is);
			}
		} catch (SAXException e) {
			// Only the map is cleared here; both hierarchy lists keep any entries added before the
			// error.
			ldapMapping = null;
			logger.error("Error while creating Tomcat -> LDAP Mapping");
			logger.error("", e);
		} catch (IOException e) {
			ldapMapping = null;
			logger.error("Error while creating Tomcat -> LDAP Mapping");
			logger.error("", e);
		}
	}

	/**
	 * enable lazy loading of the code
	 *
	 */
	private static class LDAPTomcatMappingHolder {
		/**
		 * Built on the first getInstance call, when the holder class is initialised, and the class
		 * initialisation rules of the JVM run this only once.
		 */
		private static final LDAPTomcatMapping INSTANCE = new LDAPTomcatMapping();
	}

	public static LDAPTomcatMapping getInstance() {
		return LDAPTomcatMappingHolder.INSTANCE;
	}

	/**
	 * For AML-Role="auditor" and LDAP-Role="grpAudit", this maps grpAudit to auditor and appends
	 * grpAudit and auditor to the two lists at the same index.
	 */
	public void addMappingEntry(String amlRole, String ldapRole) {
		logger.info("Tomcat Group Mapping: Mapping role '" + ldapRole + "' to ' " + amlRole + "'");
		ldapMapping.put(ldapRole, amlRole);
		ldapHierarchy.add(ldapRole);
		amlHierarchy.add(amlRole);
	}

	public String getLDAPMapping(String ldapName) {
		return ldapMapping.get(ldapName);
	}
	
	/**
	 * True returns the LDAP role names and false returns the AML role names, both in file order;
	 * the list returned is the instance's own field.
	 */
	public ArrayList<String> getRoleHierarchy(boolean TomcatMapping){
		return TomcatMapping ? ldapHierarchy : amlHierarchy;
	}
	
	/**
	 * For example, "auditor" gives "R", while an unmapped name such as "guest" is returned
	 * unchanged.
	 */
	public String convertToShortRole(String longrole){
		String shortrole = amlShortMapping.get(longrole);
		return (shortrole != null)?shortrole:longrole;
	}	
}
