package com.telmerex.webservices.odata;

/**
 * Raised if the ODataIdentifierException string is incorrect.
 *
 */

public class ODataIdentifierException extends Exception {

	/**
	 * Empty Constructor for ODataIdentifierException.
	 */
	public ODataIdentifierException() {
	}

	/**
	 * Constructor with message
	 * 
	 * @param message
	 */
	public ODataIdentifierException(String message) {
		super(message);
	}

	/**
	 * Constructor with message and throwable
	 * 
	 * @param embedded
	 */
	public ODataIdentifierException(Throwable embedded) {
		// Keeps only the message text of embedded and does not attach it as the cause; a null
		// embedded throws NullPointerException here.
		super(embedded.getMessage());
	}
	
}
