/* Stand-in for the maker's ambient data library: only the members this project calls. */
package com.telmerex.ambientdata;

/**
 * Raised by claim processors.
 */
public class AmbientDataException extends Exception {

    private static final long serialVersionUID = 1L;
}
