/* Stand-in for the maker's deployer library: only the members this project calls. */
package com.telmerex.deployer;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;

/**
 * Access to the deployer configuration.
 */
public final class Deployer {

    private static final String CONFIG_FILE = "cd_deployer_conf.xml";

    private Deployer() {
    }

    /**
     * @return the root &lt;Deployer&gt; element of cd_deployer_conf.xml
     * @throws ConfigurationException when the file is not on the classpath or cannot be parsed
     */
    public static Configuration getConfiguration() throws ConfigurationException {
        return new XMLConfigurationReader().readConfiguration(CONFIG_FILE);
    }
}
