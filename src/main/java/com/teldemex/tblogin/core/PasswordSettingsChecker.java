package com.teldemex.tblogin.core;

/**
 * Klasse zum prüfen einer Password-Eingabe, ob sie den gesetzten Kriterien für
 * ein gültiges Password entspricht.
 */
public class PasswordSettingsChecker {

	/**
	 * Settings are read on every check, so changes to this object apply at the next check without
	 * a new checker.
	 */
	PasswordSettings settings;

	public PasswordSettingsChecker(PasswordSettings settings) {
		this.settings = settings;
	}

	/** abstrakte klasse zum pruefen von anzahl bestimmter zeichen eines passworts */
	private abstract class CountCharsPWChecker implements PasswordChecker {
		/** vergleichsmethode fuer einzelne zeichen. Erbende Klasse implementiert */
		abstract boolean match(char c);

		/** wie viele zeichen sollen passen. zB 2. erbende Klasse implementiert */
		abstract int getMinCount();

		public boolean check(String passwd) {
			// A minimum of zero or less passes before the password is even read, so an empty
			// password passes too.
			int minCount = getMinCount();
			if (minCount <= 0)
				return true;
			int matchCount = 0;
			char[] arr = passwd.toCharArray();
			// Counts UTF-16 chars, so each half of a surrogate pair is tested on its own.
			for (int i = 0; i < arr.length; i++)
				if (match(arr[i]))
					matchCount++;

			return minCount <= matchCount;
		}
	}

	/** interface um die versch. passwortpruefungen identisch ausfuehren zu koennen. */
	private interface PasswordChecker {
		public boolean check(String passwd);
	}

	/** pruefe anzahl der ziffern */
	boolean checkDigits(String passwd) {
		PasswordChecker pwc = new CountCharsPWChecker() {
			int getMinCount() {
				return settings.getMinDigits();
			}

			boolean match(char c) {
				return Character.isDigit(c);
			}
		};
		return pwc.check(passwd);
	}

	/** pruefe anzahl der kleinbuchstaben */
	boolean checkLowerCaseLetters(String passwd) {
		PasswordChecker pwc = new CountCharsPWChecker() {
			int getMinCount() {
				return settings.getMinLowerCase();
			}

			boolean match(char c) {
				return Character.isLowerCase(c);
			}
		};
		return pwc.check(passwd);
	}

	/** pruefe anzahl der grossbuchstaben */
	boolean checkUpperCaseLetters(String passwd) {
		PasswordChecker pwc = new CountCharsPWChecker() {
			int getMinCount() {
				return settings.getMinUpperCase();
			}

			boolean match(char c) {
				return Character.isUpperCase(c);
			}
		};
		return pwc.check(passwd);
	}

	/** pruefe anzahl der sonderzeichen. */
	boolean checkSpecialCharacters(String passwd) {
		PasswordChecker pwc = new CountCharsPWChecker() {
			int getMinCount() {
				return settings.getMinSpecialCharacters();
			}
			/** ein sonderzeichen ist, alles was kein buchstabe und keine Ziffer ist. */
			boolean match(char c) {
				// Spaces, punctuation and lone surrogate halves all count. For example, "a b!" has
				// two.
				return !(Character.isLetter(c) || Character.isDigit(c));
			}
		};
		return pwc.check(passwd);
	}

	/** pruefe auf nicht erlaubte zeichen */
	boolean checkInvalidCharacters(String passwd) {
		// An empty password passes, since only a control character can fail it.
		char[] arr = passwd.toCharArray();
		for (int i = 0; i < arr.length; i++)
			if (!isValidPasswordChar(arr[i]))
				return false;
		return true;
	}

	/** zeichen duerfen keine steuerzeichen sein */
	private boolean isValidPasswordChar(char c) {
		return !Character.isISOControl(c);
	}

	/** pruefe laenge */
	boolean checkLength(String passwd) {
		int minLength = settings.getMinLength();
		if (minLength <= 0)
			return true;
		// Length is counted in UTF-16 units. A minimum of 8 accepts "abcdefgh".
		return passwd.length() >= minLength;
	}
}
