package com.teldemex.tblogin.extern;

/**
 * Result that skips the external login.
 */
public class ExternalLoginSkip implements ExternalLoginResult {
}
