/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.persistence.session;

/**
 * A preview session could not be used.
 */
public class SessionHandlingException extends Exception {

    private static final long serialVersionUID = 1L;

    public SessionHandlingException(String message) {
        super(message);
    }
}
