/*
 * Base class for the JDBC data-access classes. It holds the data source, the SQL resource bundle,
 * a schema prefix and an upper-case value taken from the database type, and it builds SQL text
 * from resource keys using those values. Subclasses run single-row queries by subclassing the
 * inner SelectSingle: the subclass binds the parameters and maps the row, while select opens and
 * closes the connection and statement. Helper methods replace null strings and quote string
 * literals.
 */
package com.teldemex.tblogin.gwg;

import com.teldemex.tbutils.res.Resources;
import com.teldemex.tbutils.sqlconnect.DbType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public abstract class GwgDaoBase {
    Resources res;
    String schemaPrefix;
    String schemaName;
    String upperCase;
    DataSource ds;

    protected GwgDaoBase(DataSource ds, Resources res, String schema, DbType dbtype) {
        this.ds = ds;
        this.res = res;
        // Both stay empty for a null or empty schema, so the SQL is not schema-qualified; a schema
        // X gives the prefix "X." and the name "X".
        schemaPrefix = "";
        schemaName = "";
        if (schema != null && schema.length() > 0) {
            this.schemaPrefix = schema + ".";
            this.schemaName = schema;
        }
        
        this.upperCase = dbtype.getUpper();
    }
    
    
    protected abstract class SelectSingle {
    	String sql;
    	
    	public SelectSingle(String sql) {
    		this.sql = sql;
    	}
    	
    	protected abstract void fillParams(PreparedStatement pstmt) throws SQLException;
    	
    	protected abstract Object createObjectFromResult(ResultSet rs) throws SQLException;
    	
    	
    	/**
    	 * Takes a fresh connection on each call, lets fillParams bind the parameters, then reads
    	 * only the first row; no row returns null and any later rows are ignored. The finally
    	 * block closes the statement and the connection even when binding or mapping throws.
    	 */
    	public Object select() throws SQLException {
    		Connection con = ds.getConnection();
    		PreparedStatement pstmt = null;
            try {
                pstmt = con.prepareStatement(sql);
                fillParams(pstmt);
                ResultSet rs = pstmt.executeQuery();
                if (!rs.next())
                    return null;
                return createObjectFromResult(rs);
            } finally {
                if (pstmt != null)
                    pstmt.close();
                con.close();
            }
        }
    	
    	
    }
    
    protected String getSql(String key) {
       return res.getString(key, schemaPrefix, upperCase);
    }
    protected String getSql(String key, String arg) {
    	// Arguments go in the order schema prefix, upper-case value, then the caller's values, so
    	// the resource text must expect them in that order.
    	Object[] args = new Object[] { schemaPrefix, upperCase, arg };
        return res.getString(key, args);
    }
    protected String getSql(String key, String arg1, String arg2) {
    	Object[] args = new Object[] { schemaPrefix, upperCase, arg1, arg2 };
       return res.getString(key, args);
    }

    protected String notNull(String s) {
        return s == null ? "" : s;
    }

    protected String notNullTrim(String s) {
        if (s == null)
            return "";
        return s.trim();
    }

    /**
     * Quotes a string for use with constant sql string
     * @param s The string. Example: toto's mama
     * @return 'toto''s mama'
     */
    protected String escapeSqlString(String s) {
        // s must not be null. Each quote is doubled as the loop cuts s just after it: the input
        // a'b' becomes 'a''b''' and an empty string becomes ''.
        StringBuffer sb = new StringBuffer();
        sb.append('\'');
        int pos = s.indexOf('\'');
        if (pos >= 0) {
            while (pos >= 0) {
                sb.append(s.substring(0, pos));
                sb.append("''");
                s = s.substring(pos + 1);
                pos = s.indexOf('\'');
            }
        }
        sb.append(s);
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Quotes a user id for use with constant sql string.
     * 
     * @param userId
     * @return the quoted user id
     */
    protected String sqlUpper(String userId) {
        // Only quotes the id through escapeSqlString; no case conversion happens here.
        return escapeSqlString(userId);
    }
    

}
