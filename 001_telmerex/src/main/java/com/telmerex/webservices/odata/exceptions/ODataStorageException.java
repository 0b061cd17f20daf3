/*
 * ODataException subtype for storage failures; the message-and-cause constructor keeps the cause,
 * while the cause-only one keeps just its message.
 */
package com.telmerex.webservices.odata.exceptions;

public class ODataStorageException extends ODataException {

	public ODataStorageException() {

		super();
	}

	public ODataStorageException(final String message) {

		super(message);
	}

	public ODataStorageException(final String message, final Throwable cause) {

		super(message, cause);
	}

	public ODataStorageException(final Throwable cause) {

		super(cause);
	}
}
