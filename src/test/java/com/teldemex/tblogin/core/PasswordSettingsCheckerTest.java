/*
 * Checks each rule of PasswordSettingsChecker, with all five minimums set to one value by checker.
 * With a minimum of 2, a rule passes when the string holds at least two characters of its kind.
 * With a minimum of 0, every counting rule passes, even for an empty string. The invalid-character
 * check does not depend on the minimums.
 */
package com.teldemex.tblogin.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules a new password must meet; a minimum of 0 switches a rule off. */
public class PasswordSettingsCheckerTest {

	private static PasswordSettingsChecker checker(int minimum) {
		PasswordSettings s = new PasswordSettings();
		s.setMinLength(minimum);
		s.setMinDigits(minimum);
		s.setMinLowerCase(minimum);
		s.setMinUpperCase(minimum);
		s.setMinSpecialCharacters(minimum);
		return new PasswordSettingsChecker(s);
	}

	@Test
	public void eachRuleCountsItsCharacters() {
		PasswordSettingsChecker c = checker(2);
		assertTrue(c.checkLength("ab"));
		assertFalse(c.checkLength("a"));
		assertTrue(c.checkDigits("a1b2"));
		assertFalse(c.checkDigits("a1b"));
		assertTrue(c.checkLowerCaseLetters("aBc"));
		assertFalse(c.checkLowerCaseLetters("aBC"));
		assertTrue(c.checkUpperCaseLetters("AbC"));
		assertFalse(c.checkUpperCaseLetters("Abc"));
		// "a b!" passes because the space and "!" both count as special characters, while "ab1!"
		// has only "!", so the digit is not counted as special.
		assertTrue(c.checkSpecialCharacters("a b!"));
		assertFalse(c.checkSpecialCharacters("ab1!"));
	}

	@Test
	public void zeroMinimumPassesAndControlCharactersNeverDo() {
		PasswordSettingsChecker c = checker(0);
		assertTrue(c.checkLength(""));
		assertTrue(c.checkDigits(""));
		assertTrue(c.checkSpecialCharacters("abc"));
		assertTrue(c.checkInvalidCharacters("Neu!pass1"));
		// A tab is refused even though every minimum is 0.
		assertFalse(c.checkInvalidCharacters("Neu\tpass1"));
	}
}
