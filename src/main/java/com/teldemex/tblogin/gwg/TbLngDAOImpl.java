/*
 * Looks up the ISO 639 language, country and variant for a language code and returns them in an
 * IsoLocale. The SQL comes from the "tblng.select" resource, with the code passed to getSql. If
 * that resource is missing, an empty IsoLocale is returned without touching the database. Only the
 * first row is read; its values are trimmed, and a null country or variant is left unset.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.tblogin.core.TbLngDAO;
import com.teldemex.tbutils.locale.IsoLocale;
import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.sqlconnect.DbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.MissingResourceException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class TbLngDAOImpl extends GwgDaoBase implements TbLngDAO {
    private static Logger logger = Logger.getLogger(TbLngDAOImpl.class);
    
    protected TbLngDAOImpl(DataSource ds, Resources res, String schema, DbType dbtype) {
        super(ds, res, schema, dbtype);
    }

    @Override
	public IsoLocale getIso639Locale(String tbLanguageCode) throws SQLException {
        IsoLocale isoLocale = new IsoLocale();
        String sql = null;
        try{
            // The language code goes into getSql to build the statement text, and no parameters
            // are bound on the prepared statement afterwards.
            sql = getSql("tblng.select", tbLanguageCode);
        } catch(MissingResourceException e) {
            // A missing SQL resource yields the empty IsoLocale created above.
            return isoLocale;
        }

        logger.info(sql);
        Connection con = ds.getConnection();
        try {
            PreparedStatement pstmt = con.prepareStatement(sql);
            try {
                ResultSet rs = null;
                try {
                    rs = pstmt.executeQuery();
                    if (rs.next()) {
                        // The trim removes surrounding blanks from the stored value before it
                        // enters the locale.
                        isoLocale.setIsoLng(rs.getString("ISO_LNG").trim());
                        String isoCountry = rs.getString("ISO_COUNTRY");
                        if( isoCountry != null ) {
                            isoLocale.setIsoCountry(isoCountry.trim());
                        }
                        String isoVariant = rs.getString("ISO_VARIANT");
                        if( isoVariant != null ) {
                            isoLocale.setIsoVariant(isoVariant.trim());
                        }
                    }
                    // With no matching row, the IsoLocale is returned as empty as it was created.
                    return isoLocale;
                } finally {
                    if (rs != null) rs.close();
                }
            } finally {
                if (pstmt != null) pstmt.close();
            }
        } finally {
            con.close();
        }
    }
}
