/*
 * Loads the institute record for a user and the institute language for an application code.
 * findInstitut runs a one-row query through SelectSingle and maps the row into an Institut.
 * findLanguage runs its own query and returns a locale only when every returned row has the same
 * language. The label of the key column is read from the resources at construction, and a flag
 * decides whether the application code is bound as a second parameter.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.tblogin.core.Institut;
import com.teldemex.tblogin.core.InstitutDAO;
import com.teldemex.tblogin.core.User;
import com.teldemex.tblogin.shared.Utils;
import com.teldemex.tbutils.locale.IsoLocale;
import com.teldemex.tbutils.locale.LocaleHandler;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.sqlconnect.DbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class GwgInstitutDAO extends GwgDaoBase implements InstitutDAO {
    /**
     * Column label read by findInstitut; it comes from the gwginst.lfd_nr resource rather than
     * being fixed in code.
     */
    final String LFD_NR ;

    private static Logger logger = Logger.getLogger(GwgInstitutDAO.class);

    private static final String SPRACHE = "SPRACHE";

	/**
	 * When false, only the user's key is bound, so the configured institut query must then have
	 * exactly one parameter.
	 */
	boolean useAppCode = true;

    protected GwgInstitutDAO(DataSource ds, Resources res, String schema, DbType dbtype) {
    	
        super(ds, res, schema, dbtype);
        LFD_NR = res.getString("gwginst.lfd_nr");
        
    }

    public Institut findInstitut(final User u, final String appCode) throws SQLException {

    	String sql = getSql("db.sql.select.institut"); 
    	
    	SelectSingle ss = new SelectSingle(sql) {

			@Override
			protected void fillParams(PreparedStatement pstmt) throws SQLException {
				pstmt.setObject(1, u.getFkLfdNr());
				if(useAppCode)
					pstmt.setObject(2, appCode);
			}

			@Override
			protected Object createObjectFromResult(ResultSet rs)
					throws SQLException {
				Institut inst = new Institut();
				inst.setLfdNr(rs.getObject(LFD_NR));
		        inst.setInstitutsNr(rs.getObject("INSTITUTSNR"));
		        inst.setSchemaName(rs.getString("SCHEMANAME"));
		        // WORKPATH is read only for a non-null code other than R; for R or null the
		        // workpath stays as the new Institut left it.
		        if(appCode != null && ! appCode.equals("R")) // RAS hat keine Workpaths
		        	inst.setWorkpath(rs.getString("WORKPATH"));
		        inst.setAppCode(appCode);
		        return inst;
			}
		};
		// Returns null when no row matches.
		return (Institut) ss.select(); 
    }
    
    
	public boolean isUseAppCode() {
		return useAppCode;
	}


	public void setUseAppCode(boolean useAppCode) {
		this.useAppCode = useAppCode;
	}


	public Locale findLanguage(String appCode) throws SQLException {
    	
        Connection con = null;
        
        try {
            String sql = getSql("db.sql.select.inst");
            logger.info(sql);
            con = ds.getConnection();
            PreparedStatement pstmt = con.prepareStatement(sql);
            try {
                pstmt.setObject(1, appCode);
                ResultSet rs = pstmt.executeQuery();
                try {
    	            // An empty result is treated as a configuration error and thrown, not returned
    	            // as null.
    	            if (!rs.next()) {
    	                String err = "password Settings: empty result";
    	                logger.error(err);
    	                throw new IllegalStateException(err);
    	            }
    	            
    	            // Prüfung, sind alle Sprachen auf gleichen Wert ??
    	            return getLocaleFromInstResult(rs, appCode);
                } finally {
                    rs.close();
                }
            } finally {
                pstmt.close();
            }
        } finally {
            if (con != null)
                con.close();
        }
    }

	private Locale getLocaleFromInstResult(ResultSet rs, String appCode) throws SQLException {
        
		String lang = rs.getString(SPRACHE);
		
		// Scans the remaining rows: rows A, A give the locale for A, while rows A, B return null
		// because the languages differ.
		while (rs.next()) {
			if (!lang.equals(rs.getString(SPRACHE))) {
				return null;
			}
		} 
	
		IsoLocale isoLocale = Utils.getIsoLocaleFromTblng(lang, appCode);
		return LocaleHandler.determinIso639Locale(lang, isoLocale);
    
	}

    
    
}
