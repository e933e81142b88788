/*
 * Keeps row history in one schema-qualified table. delete closes every current row matching a
 * filter by moving HISTBIS from the open value 9999 to a timestamp fixed when the instance is
 * built. insert copies the row closed at exactly that timestamp back in as a new open row, with
 * chosen columns overridden. update chains the two, and because all calls of one instance share
 * the timestamp, insert can find the row delete just closed. SQL text is built with MessageFormat,
 * values go in as positional parameters, and column names come from the table's metadata.
 */
package com.teldemex.gwgconnect;

import com.teldemex.tbutils.sqlconnect.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Historisierung fuer Tabellen: bestehende Zeilen werden durch Setzen von HISTBIS
 * terminiert, neue Zeilen werden mit HISTVON/HISTBIS eingefuegt.
 */
public class Historizer {

	private static final String HISTVON = "HISTVON";
	private static final String HISTBIS = "HISTBIS";
	private static final String HIST_KZ = "HIST_KZ";

    /**
     * A shared timestamp string: delete writes it into HISTBIS, while insert filters on it and
     * writes it to HISTVON.
     */
    private String now;
	private Connection con;
	private String catalog;
	private String schema;
	private String table;
	/**
	 * Produces a 17-digit string running from the year down to milliseconds.
	 */
	private DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    private Logger logger = Logger.getLogger(Historizer.class);

    /**
     * Type-safe constants compared by identity; the private constructor keeps these two the only
     * instances.
     */
    public static class UpdateMode {
        public static final UpdateMode ALWAYS = new UpdateMode();
        public static final UpdateMode IF_EXISTS_ONLY = new UpdateMode();
        private UpdateMode(){};
    }

	public Historizer(Connection con, String catalog, String schema, String table) {
		this.con = con;
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
		//erzeugen einen Zeitstempel der verwendet wird, bis die Daten persistiert sind.
		now = df.format(new Date());
	}

	/**
	 * Kopiert die durch where selektierte, gerade terminierte Zeile als neue Zeile,
	 * wobei die Spalten aus values ueberschrieben werden. Genau eine Zeile muss eingefuegt werden.
	 *
	 * @param values
	 * @param where
	 * @throws SQLException
	 */
    void insert(Map<String, Object> values, Map<String, Object> where) throws SQLException {
		// Copying into a TreeMap leaves the caller's maps unchanged and puts the WHERE columns in
		// alphabetical order.
		values = copyMap(values);
		where = copyMap(where);
		// The new row opens at now and stays open with 9999, while the filter gains HISTBIS = now
		// so that only the row closed at this timestamp is copied.
		values.put(HISTVON, now);
		values.put(HISTBIS, "9999");
		where.put(HISTBIS, now);
		List<String> cols = columnList();
		String sql = "INSERT INTO {0}.{1} ({2}) SELECT {3} FROM {0}.{1} WHERE {4}";

		List<Object> params = new ArrayList<Object>();
		// selectFields must run before generateWhere, because params is filled in placeholder
		// order: SELECT list first, WHERE clause second.
		String select = selectFields(cols, values, params);
		String whereClause = generateWhere(where, params);
		Object[] args = {
				schema,
		        table,
		        allFields(cols),
		        select,
		        whereClause};
		sql = MessageFormat.format(sql, args);
        int i = execute(sql, params);
		// Exactly one copied row is required; if no row was closed at now, or several match, the
		// count differs from 1 and this throws.
		if( i != 1 )
			throw new RuntimeException("Error inserting new user-record: " + sql);
	}

    public void update(Map<String, Object> values, Map<String, Object> where) throws SQLException {
        update(values, where, UpdateMode.ALWAYS);
    }

	/**
	 *  Historisierung, d.h. logische L&ouml;schung des urspr&uuml;nglichen Eintrags und Neueintrag.
	 *  Bei {@link UpdateMode#IF_EXISTS_ONLY} wird nichts eingef&uuml;gt, wenn kein Eintrag gel&ouml;scht wurde.
	 */
    public void update(Map<String, Object> values, Map<String, Object> where, UpdateMode updMode) throws SQLException {
        // rowCount is the number of current rows just closed; with ALWAYS and a count of 0, insert
        // still runs and succeeds only if this instance closed one matching row earlier at the
        // same now.
        int rowCount = delete(where);
        if (updMode == UpdateMode.IF_EXISTS_ONLY && rowCount == 0) {
            return;
        }
        if (rowCount > 0) {
            // HIST_KZ U marks the new row as a replacement; otherwise, unless values sets the
            // column, it is copied from the source row.
            values.put(HIST_KZ, "U");
        }
		insert(values, where);
	}

	/**
	 * Logische L&ouml;schung erfolgt mit Setzen von HISTBIS auf den aktuellen Zeitstempel f&uuml;r alle
	 * g&uuml;ltigen Eintr&auml;ge (HISTBIS = 9999), die where entsprechen.
	 */
    int delete(Map<String, Object> where) throws SQLException {
		where = copyMap(where);
		where.put(HISTBIS, "9999");
		// Doubled quotes are MessageFormat's escape for a literal quote, so {2} lands in the SQL
		// as the timestamp wrapped in single quotes.
		String sql = "UPDATE {0}.{1} SET HISTBIS = ''{2}'' WHERE {3}";

		List<Object> params = new ArrayList<Object>();
		Object[] args = {
				schema,
		        table,
		        now,
		        generateWhere(where, params)};
		sql = MessageFormat.format(sql, args);
        return execute(sql, params);
	}

	private Map<String, Object> copyMap(Map<String, Object> map) {
		Map<String, Object> copy = new TreeMap<String, Object>();
		copy.putAll(map);
		return copy;
	}

	/**
	 * Each column that has a value in values becomes "? AS COL" with the value bound, and every
	 * other column is copied from the source row. For example, for columns A, HISTBIS, HISTVON
	 * this yields "A, ? AS HISTBIS, ? AS HISTVON". Keys must equal the upper-case column names to
	 * take effect.
	 */
	private String selectFields(List<String> cols, Map<String, Object> values, List<Object> params) {
		StringBuffer sb = new StringBuffer();
		Iterator<String> it = cols.iterator();
		while(it.hasNext()) {
			if(sb.length() > 0)
				sb.append(", ");
			String col = it.next();
			Object value = values.get(col);
			if(value == null)sb.append(col);
			else {
				sb.append('?');
				params.add(value);
				sb.append(" AS ");
				sb.append(col);
			}
		}
		return sb.toString();
	}
	/**
	 * Uses the same list and order as selectFields, so the INSERT columns and the SELECT
	 * expressions line up one to one.
	 */
	private String allFields(List<String> cols) {
		StringBuffer sb = new StringBuffer();
		Iterator<String> it = cols.iterator();
		while(it.hasNext()) {
			if(sb.length() > 0)
				sb.append(", ");
			sb.append(it.next());
		}
		return sb.toString();
	}

	/** same as {@link Connection#createStatement()}.{@link Statement#executeUpdate(String)}, but closes statement. */
	protected int execute(String sql) throws SQLException {
		Statement stmt = con.createStatement();
        try {
            return stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
	}

	private int execute(String sql, List<Object> params) throws SQLException {
		PreparedStatement stmt = con.prepareStatement(sql);
        try {
            for (int i = 0; i < params.size(); i++) {
                Object value = params.get(i);
                // A plain java.util.Date is wrapped as a Timestamp with its milliseconds kept, so
                // setObject receives a JDBC date-time type; the java.sql subclasses pass through
                // unchanged.
                if (value instanceof java.util.Date
                        && !(value instanceof java.sql.Date)
                        && !(value instanceof java.sql.Time)
                        && !(value instanceof java.sql.Timestamp)) {
                    value = new java.sql.Timestamp(((java.util.Date) value).getTime());
                }
                // JDBC parameter indexes start at 1.
                stmt.setObject(i + 1, value);
            }
            return stmt.executeUpdate();
        } finally {
            stmt.close();
        }
	}

	private String generateWhere(Map<String, Object> where, List<Object> params) {
		// An empty filter gives a condition that is true for every row.
		if (where.isEmpty()) {
			return "1 = 1";
		}
		StringBuffer sb = new StringBuffer();
		Iterator<Map.Entry<String, Object>> it = where.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, Object> e = it.next();
			if(sb.length() > 0)
				sb.append(" AND ");
			sb.append(e.getKey());
			sb.append('=');
			if (e.getValue() == null) {
				sb.append(SqlUtils.escapeSql(e.getValue()));
			} else {
				// Non-null values become bound placeholders, added to params in the map's key
				// order.
				sb.append('?');
				params.add(e.getValue());
			}
		}
		return sb.toString();
	}

	private List<String> columnList() throws SQLException {
		// Column names are read from the result-set metadata of a full select, then upper-cased
		// and sorted so that allFields and selectFields see one stable order.
		String sql = "SELECT * FROM " + schema + "." + table;
		Statement st = con.createStatement();
		try {
			ResultSet rs = st.executeQuery(sql);
			int count = 0;
			List<String> list = new ArrayList<String>();
			rs.next();
	        ResultSetMetaData data = rs.getMetaData();
	        int cc = data.getColumnCount();
	        for(int i = 0; i < cc; i++){
	        	String col = data.getColumnName(i + 1);
	        	list.add(col.toUpperCase());
	            count++;
	        }
	        // An empty column list is only logged; it is still returned.
	        if (count == 0){
	            logger.error("Could not retrieve columns-listing!");
	        }
			Collections.sort(list);
			return list;
		} finally {
			st.close();
		}
	}

	/**
	 * Replaces the shared timestamp; only statements built after this call use it.
	 */
	void setNow(Date date) {
		now = df.format(date);
	}
}
