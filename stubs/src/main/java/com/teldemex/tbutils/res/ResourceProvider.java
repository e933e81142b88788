package com.teldemex.tbutils.res;

/**
 * Replacement for the maker's tbutils library (not served by any registry): one source of
 * settings and texts that {@link Resources} asks in turn.
 */
public interface ResourceProvider {
	/** @return the value of key, or null when this provider does not hold it */
	String getValue(String key);
}
