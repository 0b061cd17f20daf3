/*
 * Specializes DeliveryException for service extension failures; each of its four constructors
 * hands its arguments to the matching superclass constructor and adds no state.
 */
package com.telmerex.util;

import com.telmerex.DeliveryException;

public class ServiceExtensionException extends DeliveryException {

    public ServiceExtensionException() {
    }

    public ServiceExtensionException(String message) {
        super(message);
    }

    public ServiceExtensionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceExtensionException(Throwable cause) {
        super(cause);
    }
}
