package com.teldemex.tbutils.res;

import java.util.Properties;

/**
 * Replacement for the maker's tbutils library (not served by any registry): a provider over a
 * loaded properties file.
 */
public class PropertyResourceProvider implements ResourceProvider {
	private final String name;
	private final Properties props;

	public PropertyResourceProvider(String name, Properties props) {
		this.name = name;
		this.props = props;
	}

	public String getValue(String key) {
		return props.getProperty(key);
	}

	public String toString() {
		return name;
	}
}
