/*
 * Tests ticket expiry with a hand-driven clock: the Timer returns the field now, and tests advance
 * it directly. The cache is built with a timeout of 10000 ms.
 */
package com.teldemex.tblogin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Tickets expire after the timeout unless they are used. */
public class TimeoutTicketCacheTest {
	private long now = 1000000L;
	private final TimeoutTicketCache cache = new TimeoutTicketCache(10000L, 0L, new TimeoutTicketCache.Timer() {
		public long getTime() {
			return now;
		}
	});

	@Test
	public void unusedTicketExpires() {
		cache.storeTicket("t1", "meier", "data");
		// This is 1 ms past the timeout, so the lookup misses and the entry is gone from
		// getEntries.
		now += 10001L;
		assertNull(cache.lookupTicket("t1"));
		assertEquals(0, cache.getEntries().size());
	}

	@Test
	public void lookupRenewsTheTicket() {
		cache.storeTicket("t1", "meier", "data");
		now += 8000L;
		assertEquals("data", cache.lookupTicket("t1"));
		// The total is now 16000 ms, beyond one timeout, and the ticket is still found because the
		// lookup at 8000 ms renewed it.
		now += 8000L;
		assertEquals("data", cache.lookupTicket("t1"));
		// A timeout of 10000 ms is reported as 10 seconds.
		assertEquals(10, cache.getEntries().iterator().next().getSeconds());
	}
}
