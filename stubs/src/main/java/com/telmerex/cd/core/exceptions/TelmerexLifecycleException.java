/* Stand-in for the maker's library: only the members this project calls. */
package com.telmerex.cd.core.exceptions;

/**
 * Raised when a lifecycle step (start-up or shut-down) fails.
 */
public class TelmerexLifecycleException extends Exception {

    private static final long serialVersionUID = 1L;

    public TelmerexLifecycleException(String message, Throwable cause) {
        super(message, cause);
    }
}
