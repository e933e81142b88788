package com.teldemex.tbutils.lock;

/**
 * Replacement for the maker's tbutils library (not served by any registry): a lock row, named
 * by its type and id, holding a value and a timestamp.
 */
public abstract class Lock {
	private final String lockId;
	private final String value;
	private String sironTimeStamp;

	public Lock(String lockId, String value) {
		this.lockId = lockId;
		this.value = value;
	}

	public abstract String getLockType();

	public String getLockId() {
		return lockId;
	}

	public String getValue() {
		return value;
	}

	public String getSironTimeStamp() {
		return sironTimeStamp;
	}

	public void setSironTimeStamp(String sironTimeStamp) {
		this.sironTimeStamp = sironTimeStamp;
	}
}
