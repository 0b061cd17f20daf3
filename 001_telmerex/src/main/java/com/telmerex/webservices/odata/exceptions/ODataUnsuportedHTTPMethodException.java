/*
 * ODataException subtype named for unsupported HTTP methods; only the two-argument constructor
 * keeps the cause, while the cause-only one keeps just its message.
 */
package com.telmerex.webservices.odata.exceptions;

public class ODataUnsuportedHTTPMethodException extends ODataException {

	public ODataUnsuportedHTTPMethodException() {

		super();
	}

	public ODataUnsuportedHTTPMethodException(final String message) {

		super(message);
	}

	public ODataUnsuportedHTTPMethodException(final String message,
			final Throwable cause) {

		super(message, cause);
	}

	public ODataUnsuportedHTTPMethodException(final Throwable cause) {

		super(cause);
	}
}
