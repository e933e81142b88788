package com.teldemex.wcf.param;

/**
 * Replacement for the maker's wcf web framework (not served by any registry): a named value
 * for SQL statements of the session.
 */
public class SessionParam {
	private String name;
	private Object sqlValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getSqlValue() {
		return sqlValue;
	}

	public void setSqlValue(Object sqlValue) {
		this.sqlValue = sqlValue;
	}
}
