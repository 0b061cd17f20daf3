/* Stand-in for the maker's configuration library: only the members this project calls. */
package com.telmerex.configuration;

/**
 * Raised when a configuration file cannot be read or a required setting is missing.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
