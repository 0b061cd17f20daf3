/*
 * Checked exception declared by the insert, update and delete methods; each constructor hands its
 * message and cause to Exception.
 */
package com.telmerex.webservices.odata;

public class ODataStorageException extends Exception {

	public ODataStorageException() {
	}

	public ODataStorageException(String message) {
		super(message);
	}

	public ODataStorageException(String message, Throwable cause) {
		super(message, cause);
	}

	public ODataStorageException(Throwable cause) {
		super(cause);
	}
}
