package com.telmerex.webservices.odata.model;

/**
 * Base interface for ODATA elements (Entry, Feed, ErrorResponse) so these can be handled as one unified type
 * 
 */
public interface ODataBase {
	/**
	 * Callers switch on this value and then cast to the matching class.
	 */
	public ODataBaseType getBaseType();
}
