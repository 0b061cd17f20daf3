/*
 * ODataException subtype for validation failures with a fixed serialVersionUID; the cause-only
 * constructor reduces the cause to its message, so a null cause throws NullPointerException.
 */
package com.telmerex.webservices.odata.exceptions;

public class ODataValidationException extends ODataException {
 
	private static final long serialVersionUID = 717215269706614136L;

	public ODataValidationException() {
		super();
	}

	public ODataValidationException(final String message) {
		super(message);
	}

	public ODataValidationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public ODataValidationException(final Throwable cause) {
		super(cause);
	}
}
