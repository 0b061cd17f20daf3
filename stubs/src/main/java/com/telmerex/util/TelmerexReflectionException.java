/* Stand-in for the maker's library: only the members this project calls. */
package com.telmerex.util;

/**
 * Raised when a class cannot be loaded or instantiated by reflection.
 */
public class TelmerexReflectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TelmerexReflectionException(String message) {
        super(message);
    }

    public TelmerexReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
