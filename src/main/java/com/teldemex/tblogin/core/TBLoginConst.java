/*
 * Constants for application and product codes and a timestamp pattern.
 */
package com.teldemex.tblogin.core;

public class TBLoginConst {
	/**
	 * AML and FD share the code "A", and PEP and KYC share "P", so comparing against these codes
	 * cannot tell such pairs apart.
	 */
	public static final String APPCODE_AML = "A";
	public static final String APPCODE_FD = "A";
	public static final String PRODCODE_FD = "F";
	public static final String PRODNAME_FD = "SironFD";
	public static final String APPCODE_EMB = "E";
	public static final String APPCODE_RAS = "R";
    public static final String APPCODE_TDI = "T";
    public static final String APPCODE_PEP = "P";
    public static final String APPCODE_KYC = "P";
	public static final String APPCODE_MM = "M";
    public static final String APPCODE_MCA = "C";

	/**
	 * Date-time pattern from year down to milliseconds, producing 17 digits with no separators.
	 */
	public static final String SIRON_TIMESTAMP_FORMAT = "yyyyMMddHHmmssSSS";
}
