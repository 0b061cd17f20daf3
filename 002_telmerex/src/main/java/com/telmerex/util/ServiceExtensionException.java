package com.telmerex.util;

/**
 * Thrown when failing to find, load, or initialise a service extension.
 */
public class ServiceExtensionException extends Exception
{
    /**
     * Creates a new ServiceExtensionException
     */
    public ServiceExtensionException()
    {
        // Has neither message nor cause, so getMessage returns null.
        super();
    }

    /**
     * Creates a new ServiceExtensionException where the root cause is unknown.
     *
     * @param message The detailed message
     */
    public ServiceExtensionException(String message)
    {
        super(message);
    }

    /**
     * Creates a new ServiceExtensionException with a root cause exception included..
     *
     * @param message The detailed message
     * @param cause   The root cause
     */
    public ServiceExtensionException(String message, Throwable cause)
    {
        // ServiceExtensionLoader uses this form to wrap lookup, instantiation and I/O failures,
        // keeping the original exception as the cause.
        super(message, cause);
    }

    /**
     * Creates a new ServiceExtensionException with a given root cause.
     *
     * @param cause The root cause.
     */
    public ServiceExtensionException(Throwable cause)
    {
        super(cause);
    }


}
