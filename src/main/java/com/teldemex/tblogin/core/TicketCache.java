package com.teldemex.tblogin.core;

import java.util.Collection;

/**
 * abstraktion für einen ticket/user/data cache.
 *
 */
public interface TicketCache {

	public static final String WEBKEY = "ticketCache";

	/**
	 * Hinterlegen eines Eintrags. Der cache kann den Eintrag nach Zeit loeschen
	 *
	 * @param ticket
	 *            ein eindeutiges Ticket
	 * @param name
	 *            fuer die Admin-Seite
	 * @param data
	 *            alles was cached werden soll
	 */
	public abstract void storeTicket(String ticket, String name, Object data);

	/**
	 * @param ticket
	 *            das ticket aus storeTicket
	 * @return die hinterlegten Daten oder null
	 */
	public abstract Object lookupTicket(String ticket);

	/**
	 * schnappschuss fuer die Admin-Seite
	 * @return Collection of Entry
	 */
	public abstract Collection<TimeoutTicketCache.MyEntry> getEntries();
	
	/**
	 * getEntries is declared with TimeoutTicketCache.MyEntry, so any implementation must return
	 * that class, not just some Entry.
	 */
	public interface Entry{
		/**@return Der Name für den ticket/entry.*/
		public String getName();
		
		/**	Anzahl der Sekunden kommt auf die Impl. an
		 * @return Wieviele Sekunden noch gueltig*/
		public int getSeconds();
	}
	
}
