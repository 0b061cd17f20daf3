/* Stand-in for the maker's ambient data library: only the members this project calls. */
package com.telmerex.ambientdata;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The contents of cd_ambient_conf.xml:
 * <pre>
 * &lt;Configuration&gt;
 *     &lt;ClaimProcessors&gt;
 *         &lt;ClaimProcessor Class="..."/&gt;      (run in document order)
 *     &lt;/ClaimProcessors&gt;
 *     &lt;Security&gt;                              (optional)
 *         &lt;SharedSecret&gt;...&lt;/SharedSecret&gt;
 *         &lt;RequestValidator Class="..."/&gt;    (run in document order)
 *     &lt;/Security&gt;
 * &lt;/Configuration&gt;
 * </pre>
 */
public class AmbientDataConfig {

    public static final String CONFIGURATION_FILE = "cd_ambient_conf.xml";

    private final String sharedSecret;
    private final List<String> claimProcessorClassNames;
    private final List<String> requestValidatorClassNames;

    AmbientDataConfig(Configuration configuration) throws ConfigurationException {
        sharedSecret = ConfigurationHelper.getStringValue(configuration, "/Configuration/Security/SharedSecret/text()", "");
        claimProcessorClassNames = readClassNames(configuration, "/Configuration/ClaimProcessors/ClaimProcessor");
        requestValidatorClassNames = readClassNames(configuration, "/Configuration/Security/RequestValidator");
    }

    private static List<String> readClassNames(Configuration configuration, String path) throws ConfigurationException {
        List<String> classNames = new ArrayList<String>();
        for (Configuration element : ConfigurationHelper.getConfigurations(configuration, path)) {
            classNames.add(element.getAttribute("Class").trim());
        }
        return Collections.unmodifiableList(classNames);
    }

    /**
     * @return the secret shared with the token service, "" when none is configured
     */
    public String getSharedSecret() {
        return sharedSecret;
    }

    public List<String> getClaimProcessorClassNames() {
        return claimProcessorClassNames;
    }

    public List<String> getRequestValidatorClassNames() {
        return requestValidatorClassNames;
    }
}
