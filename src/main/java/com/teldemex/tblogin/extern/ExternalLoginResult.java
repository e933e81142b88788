package com.teldemex.tblogin.extern;

/**
 * Result of external login operation.
 */
public interface ExternalLoginResult {

}
