/*
 * Checks that results survive the text form passed between login client and server. toString
 * writes a result, Result.valueOf reads it back as the matching subclass, and Splitter joins and
 * splits arrays of fields.
 */
package com.teldemex.tblogin.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Results as they travel between login client and server. */
public class ResultTest {

	@Test
	public void loggedInResultKeepsEveryFieldIncludingNulls() {
		LoggedInResult li = new LoggedInResult();
		li.setClientId("0001");
		li.setUserId("meier");
		li.setUserName("");
		li.setRoles("tdiuser MenuD/W");
		li.setStaticSchema("PUBLIC");

		// The LOGGEDIN status makes valueOf rebuild a LoggedInResult; null and empty fields stay
		// distinct, so userName "" comes back as "" and encPass stays null.
		LoggedInResult back = (LoggedInResult) Result.valueOf(li.toString());
		assertEquals(Result.LOGGEDIN, back.getStatus());
		assertEquals("0001", back.getClientId());
		assertEquals("meier", back.getUserId());
		assertEquals("", back.getUserName());
		assertNull(back.getEncPass());
		assertNull(back.getSprache());
		assertEquals("tdiuser MenuD/W", back.getRoles());
		// The ticket is never set here, yet whatever value the object holds must survive the round
		// trip.
		assertEquals(li.getTicket(), back.getTicket());
		assertEquals("PUBLIC", back.getStaticSchema());
		assertNull(back.getDynamicSchema());
	}

	@Test
	public void messageResultWithNewlineComesBackOnOneLine() {
		Result back = Result.valueOf(new MessageResult(102, "first\nsecond \\n").toString());
		assertEquals(102, back.getStatus());
		// A real line break becomes a space, while the two characters backslash and n stay
		// unchanged.
		assertEquals("first second \\n", back.getMessage());
	}

	@Test
	public void splitterRestoresNullEmptyAndLineBreaks() {
		// The values are null, empty, a line break, a backslash followed by 0, and a lone
		// backslash; all must come back exactly after join and split.
		String[] a = { "1", null, "", "a\nb", "c\\0", "\\" };
		assertArrayEquals(a, Splitter.split(Splitter.join(a)));
	}

	@Test
	public void answerWithoutStatusLineIsRefused() {
		try {
			// Text without a status line, such as an HTML error page, must throw
			// IllegalArgumentException.
			Result.valueOf("<html>error page</html>");
			fail();
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
