/* Stand-in for the maker's configuration library: only the members this project calls. */
package com.telmerex.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads an XML configuration file into a {@link Configuration} tree. The file is looked up on the
 * classpath (context class loader first, e.g. WEB-INF/classes), then as a file path.
 */
public class XMLConfigurationReader {

    private static final Logger LOG = LoggerFactory.getLogger(XMLConfigurationReader.class);

    public XMLConfigurationReader() {
    }

    /**
     * @return the root element of the file
     * @throws ConfigurationException when the file is not found or cannot be parsed
     */
    public Configuration readConfiguration(String fileName) throws ConfigurationException {
        return readConfiguration(fileName, null);
    }

    /**
     * Like {@link #readConfiguration(String)}, and validates the document against the schema when
     * the schema resource is on the classpath (a missing schema skips validation).
     */
    public Configuration readConfiguration(String fileName, String schemaResource) throws ConfigurationException {
        URL url = findResource(fileName);
        if (url == null) {
            throw new ConfigurationException("Configuration file not found: " + fileName);
        }
        LOG.debug("Reading configuration from {}", url);
        Document document;
        InputStream in = null;
        try {
            in = url.openStream();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(in, url.toExternalForm());
        } catch (ParserConfigurationException e) {
            throw new ConfigurationException("Cannot create an XML parser: " + e.getMessage(), e);
        } catch (SAXException e) {
            throw new ConfigurationException("Cannot parse configuration file " + fileName + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new ConfigurationException("Cannot read configuration file " + fileName + ": " + e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.trace("Closing {} failed", fileName, e);
                }
            }
        }
        if (schemaResource != null) {
            validate(document, fileName, schemaResource);
        }
        return toConfiguration(document.getDocumentElement());
    }

    private void validate(Document document, String fileName, String schemaResource) throws ConfigurationException {
        URL schemaUrl = findResource(schemaResource);
        if (schemaUrl == null) {
            LOG.debug("Schema {} not found; {} is not validated", schemaResource, fileName);
            return;
        }
        try {
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaUrl).newValidator()
                    .validate(new DOMSource(document));
        } catch (SAXException e) {
            throw new ConfigurationException("Configuration file " + fileName + " does not match " + schemaResource + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new ConfigurationException("Cannot validate configuration file " + fileName + ": " + e.getMessage(), e);
        }
    }

    private static URL findResource(String name) {
        if (name == null) {
            return null;
        }
        String resource = name.startsWith("/") ? name.substring(1) : name;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader == null ? null : loader.getResource(resource);
        if (url == null) {
            url = XMLConfigurationReader.class.getClassLoader().getResource(resource);
        }
        if (url == null) {
            File file = new File(name);
            if (file.isFile()) {
                try {
                    url = file.toURI().toURL();
                } catch (IOException e) {
                    url = null;
                }
            }
        }
        return url;
    }

    private static Configuration toConfiguration(Element element) {
        String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
        Configuration configuration = new Configuration(name);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String attributeName = attribute.getLocalName() != null ? attribute.getLocalName() : attribute.getNodeName();
            if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())) {
                configuration.setAttribute(attributeName, attribute.getNodeValue());
            }
        }
        StringBuilder text = null;
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                configuration.addChild(toConfiguration((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (text == null) {
                    text = new StringBuilder();
                }
                text.append(child.getNodeValue());
            }
        }
        if (text != null) {
            configuration.setContent(text.toString());
        }
        return configuration;
    }
}
