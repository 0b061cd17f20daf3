package com.telmerex.webservices.odata.model;

/**
 * The type of an ODATA element (error, feed or entry), 
 * when returning these elements their type is added using this enumeration.
 */
public enum ODataBaseType {
	/**
	 * Callers switch over these values. A new value would fall into their default branches.
	 */
	ERROR, FEED, ENTRY, BINARY
}
