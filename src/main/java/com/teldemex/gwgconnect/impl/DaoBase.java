package com.teldemex.gwgconnect.impl;

import com.teldemex.tbutils.res.Resources;

import javax.sql.DataSource;

/**
 * Base of the gwgconnect DAOs: data source, schema prefix and the SQL texts of this package.
 */
public abstract class DaoBase
{
	protected DataSource ds;
	protected String schemaPrefix;
	protected Resources res;

	protected DaoBase(DataSource ds, String schema)
	{
		this.ds = ds;
		// schema ABC gives "ABC.", no schema gives unqualified table names
		schemaPrefix = schema != null && schema.length() > 0 ? schema + "." : "";
		res = Resources.instance(DaoBase.class);
	}
}
