package com.teldemex.tbutils.sqlconnect;

/**
 * Replacement for the maker's tbutils library (not served by any registry): the SQL dialect of
 * a database, known by its product name.
 */
public class DbType {
	private final String productName;

	DbType(String productName) {
		this.productName = productName;
	}

	/** @return the SQL function that upper-cases text */
	public String getUpper() {
		return "UPPER";
	}

	public String toString() {
		return productName;
	}
}
