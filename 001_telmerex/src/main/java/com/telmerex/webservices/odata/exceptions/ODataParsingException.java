/*
 * ODataException subtype for parse failures. The Throwable constructor goes through
 * ODataException, which keeps only the cause's message, so a null cause throws
 * NullPointerException.
 */
package com.telmerex.webservices.odata.exceptions;

public class ODataParsingException extends ODataException {
 
	private static final long serialVersionUID = 9065330076530171917L;
 
	public ODataParsingException() {
		super();
	}

	public ODataParsingException(final String message) {
		super(message); 
	}  
 
	public ODataParsingException(final String message, final Throwable cause) { 
		super(message, cause);
	}

	public ODataParsingException(final Throwable cause) {
		super(cause);
	}
}
