/*
 * ODataException subtype for identifier errors; the Throwable constructor forwards only the
 * cause's message, not the cause.
 */
package com.telmerex.webservices.odata.exceptions;

public class ODataIdentifierException extends ODataException {

	public ODataIdentifierException() {

		super();
	}

	public ODataIdentifierException(final String message) {

		super(message);
	}

	public ODataIdentifierException(final Throwable embedded) {

		super(embedded.getMessage());
	}
}
