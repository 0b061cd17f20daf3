/* Stand-in for the maker's configuration library: only the members this project calls. */
package com.telmerex.configuration;

/**
 * Implemented by components that take their settings from a configuration element.
 */
public interface Configurable {

    void configure(Configuration configuration) throws ConfigurationException;
}
