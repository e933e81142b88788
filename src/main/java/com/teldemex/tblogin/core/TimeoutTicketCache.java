package com.teldemex.tblogin.core;

import com.teldemex.tbutils.res.Resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * TimeoutTicketCache mit geringem Overhead bei jedem Zugriff.
 */
public class TimeoutTicketCache implements TicketCache {

	/**
	 * Injectable so tests can control time. The default constructor uses the system clock.
	 */
	Timer timer;
	/** millisek gültigkeit eines grant ticket */
	long timeoutMs;
	/** millisek fuer wann das cleanup gemacht wird. */
	long sleepMs;
	long cleanMs;
	
	/** key= ticket, value= MyEntry */
	Map<String ,MyEntry> ticket2EntryMap;
	
	public TimeoutTicketCache() {
		ticket2EntryMap = new HashMap<String , MyEntry>();
		timer = new Timer() {
			public long getTime() {
				return System.currentTimeMillis();
			}
		};
		Resources res = Resources.instance(TimeoutTicketCache.class);
		// Resource values are in seconds. For example, ticket.timeout 1800 gives 1,800,000 ms.
		timeoutMs = 1000L * res.getInteger("ticket.timeout");
		sleepMs = 1000L * res.getInteger("ticket.sleep");
		cleanMs = timer.getTime();
	}
	
	public TimeoutTicketCache(long timeoutMs, long sleepMs, Timer timer){
		ticket2EntryMap = new HashMap<String , MyEntry>();
		this.timeoutMs = timeoutMs;
		this.sleepMs = sleepMs;
		this.timer = timer;
		cleanMs = timer.getTime();
	}
	
	/** element im cache: die daten und eine Gültigkeitsgrenze */
	class MyEntry implements Entry, Comparable<Object> {
		private long validTo;
		private String name;
		private Object data;
		
		public MyEntry(String name, Object data) {
			this.name = name;
			this.data = data;
			this.validTo = timer.getTime() + timeoutMs;
		}

		public Object getData() {			
			// Every read moves the expiry to now plus timeoutMs, so a ticket in regular use keeps
			// being extended.
			validTo = timer.getTime() + timeoutMs;
			return data;
		}
		
		public long getValidTo() {
			return validTo;
		}
		
		public String getName(){
			return name;
		}
		
		public int getSeconds(){
			long millis = validTo - timer.getTime();
			// Truncates toward zero: 1999 ms left gives 1. An expired entry not yet removed gives
			// zero or less.
			return (int)(millis/1000L);
		}
		
		public int compareTo(Object o){
			MyEntry e = (MyEntry)o;
			// Sorts by name only, so entries with the same name have no defined order among
			// themselves.
			return this.name.compareTo(e.name);
		}
	}

	/** implementation fuer tests */
	interface Timer {
		public long getTime();
	}

	/** speichere, ueberschreibe daten */
	public synchronized void storeTicket(String ticket, String name, Object data) {
		// Storing an existing ticket replaces its entry and restarts its timeout.
		cleanup();
		MyEntry entry = new MyEntry(name, data); 
		ticket2EntryMap.put(ticket, entry);
	}
	
	/** return ticket-data oder null bei nicht existent/timeout */ 
	public synchronized Object lookupTicket(String ticket) {
		cleanup();
		MyEntry entry = ticket2EntryMap.get(ticket);
		if (entry == null) 
			return null;
		// pruefung reicht! cache-laeufer entfernt timeout ggf.
		return entry.getData();
	}

	/** entferne alle abgelaufenen eintraege, fruehestens sleepMs nach cleanMs */
	private void cleanup(){
		long nowMs = timer.getTime();
		// No scan while now is earlier than cleanMs + sleepMs.
		if (cleanMs + sleepMs > nowMs) 
			return;
		
		// wir koennen keine parallelen loescher haben, da cleanup()
		// in den oeffentl Methoden synchronized ist.
		Iterator<String> it = ticket2EntryMap.keySet().iterator();
		// Removal must go through the iterator. Removing through the map during iteration would
		// throw ConcurrentModificationException.
		while( it.hasNext()){
			Object key = it.next();
			MyEntry entry = ticket2EntryMap.get(key);
			if( entry.getValidTo() < nowMs )
				it.remove();
		}
	}

	/** @see TicketCache#getEntries() */
	public synchronized Collection<MyEntry> getEntries(){
		cleanup();
		// Returns a new list, so callers can sort or change it without touching the map.
		List<MyEntry> list = new ArrayList<MyEntry>(); 
		list.addAll(ticket2EntryMap.values());
		Collections.sort(list);
		return list;
	}
	
}
