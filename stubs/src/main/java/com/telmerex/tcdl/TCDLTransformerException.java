/* Stand-in for the maker's library: only the members this project calls. */
package com.telmerex.tcdl;

/**
 * Raised when TCDL content cannot be transformed.
 */
public class TCDLTransformerException extends Exception {

    private static final long serialVersionUID = 1L;

    public TCDLTransformerException(String message, Throwable cause) {
        super(message, cause);
    }
}
