/* Stand-in for the maker's ambient data library: only the members this project calls. */
package com.telmerex.ambientdata;

/**
 * Raised by claim processors and by the ambient data framework itself.
 */
public class AmbientDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public AmbientDataException(String message) {
        super(message);
    }

    public AmbientDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public AmbientDataException(Throwable cause) {
        super(cause);
    }
}
