/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.broker;

/**
 * A storage operation failed.
 */
public class StorageException extends Exception {

    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
