package com.teldemex.wcf.utils;

/**
 * Replacement for the maker's wcf web framework (not served by any registry): an unchecked
 * wrapper of a checked exception.
 */
public class SoftException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SoftException(Throwable cause) {
		super(cause);
	}
}
