package com.teldemex.tbutils.testenv;

import com.teldemex.tbutils.res.Resources;

/**
 * Replacement for the maker's tbutils library (not served by any registry): the setting
 * tbutils.testenv marks a test installation.
 */
public class Environment {

	public static boolean isTest() {
		return Resources.instance().getOptionalBoolean("tbutils.testenv", false);
	}
}
