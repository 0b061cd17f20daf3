/* Stand-in for the maker's library: only the members this project calls. */
package com.telmerex;

/**
 * Base class of the checked exceptions raised while delivering content.
 */
public class DeliveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeliveryException() {
        super();
    }

    public DeliveryException(String message) {
        super(message);
    }

    public DeliveryException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeliveryException(Throwable cause) {
        super(cause);
    }
}
