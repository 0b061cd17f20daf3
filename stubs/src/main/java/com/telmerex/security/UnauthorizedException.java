/* Stand-in for the maker's library: only the members this project calls. */
package com.telmerex.security;

/**
 * Raised when a request carries no valid credentials.
 */
public class UnauthorizedException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message) {
        super(message);
    }

    public UnauthorizedException(Throwable cause) {
        super(cause);
    }
}
