/* Stand-in for the maker's ambient data library: only the members this project calls. */
package com.telmerex.ambientdata;

import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the ambient data configuration, read from cd_ambient_conf.xml on the classpath on first use.
 */
public final class AmbientDataContext {

    private static final Logger LOG = LoggerFactory.getLogger(AmbientDataContext.class);

    private static AmbientDataConfig ambientDataConfig;

    private AmbientDataContext() {
    }

    /**
     * @return the configuration, or null when cd_ambient_conf.xml cannot be read (tried again on the next call)
     */
    public static synchronized AmbientDataConfig getAmbientDataConfig() {
        if (ambientDataConfig == null) {
            try {
                ambientDataConfig = new AmbientDataConfig(
                        new XMLConfigurationReader().readConfiguration(AmbientDataConfig.CONFIGURATION_FILE));
                LOG.info("Ambient data configuration read from {}", AmbientDataConfig.CONFIGURATION_FILE);
            } catch (ConfigurationException e) {
                LOG.error("Could not read the ambient data configuration " + AmbientDataConfig.CONFIGURATION_FILE, e);
            }
        }
        return ambientDataConfig;
    }
}
