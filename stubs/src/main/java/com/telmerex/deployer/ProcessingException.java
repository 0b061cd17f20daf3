/* Stand-in for the maker's library: only the members this project calls. */
package com.telmerex.deployer;

/**
 * Raised when a deployer processing step, such as a transformation, fails.
 */
public class ProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
