/* Stand-in for the maker's deployer library: only the members this project calls. */
package com.telmerex.deployer;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.tcdl.TCDLTransformerException;

/**
 * The default deploy-time transformer for TCDL content. This stand-in has no TCDL engine: tcdl
 * tags are not rewritten for the target language, content is copied through unchanged. The
 * settings (TCDLEngine element, "tcdl.*" properties) are kept for the log.
 */
public class TCDLTransformer implements Transformer, Configurable {

    private static final Logger LOG = LoggerFactory.getLogger(TCDLTransformer.class);

    private final Map<String, String> properties = new HashMap<String, String>();
    private Configuration configuration;

    public TCDLTransformer() {
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        this.configuration = configuration;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Writes the transformed content to the writer.
     */
    public void transform(String itemURI, String content, Writer out) throws TCDLTransformerException {
        LOG.debug("Transforming {} for target language {} (engine settings {})", itemURI,
                properties.get("tcdl.target.language"), configuration);
        try {
            if (content != null) {
                out.write(content);
            }
            out.flush();
        } catch (IOException e) {
            throw new TCDLTransformerException("Could not write the transformed content of " + itemURI + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void transform(String itemURI, File input, File sourceDirectory, File targetDirectory) throws ProcessingException {
        File output = new File(targetDirectory, input.getName());
        try {
            String content = new String(Files.readAllBytes(input.toPath()), StandardCharsets.UTF_8);
            Writer out = Files.newBufferedWriter(output.toPath(), StandardCharsets.UTF_8);
            try {
                transform(itemURI, content, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ProcessingException("Could not transform " + input + ": " + e.getMessage(), e);
        } catch (TCDLTransformerException e) {
            throw new ProcessingException(e.getMessage(), e);
        }
    }
}
