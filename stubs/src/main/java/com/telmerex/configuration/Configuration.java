/* Stand-in for the maker's configuration library: only the members this project calls. */
package com.telmerex.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of a parsed XML configuration: element name, attributes, child elements (in document
 * order) and text content.
 */
public class Configuration {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<Configuration> children = new ArrayList<Configuration>();
    private String content;

    /**
     * Creates an empty element with the given name.
     */
    public Configuration(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the value of the attribute
     * @throws ConfigurationException when the element has no such attribute
     */
    public String getAttribute(String attributeName) throws ConfigurationException {
        String value = attributes.get(attributeName);
        if (value == null) {
            throw new ConfigurationException("Attribute '" + attributeName + "' is missing on element '" + name + "'");
        }
        return value;
    }

    /**
     * @return the value of the attribute, or the default when the element has no such attribute
     */
    public String getAttribute(String attributeName, String defaultValue) throws ConfigurationException {
        String value = attributes.get(attributeName);
        return value == null ? defaultValue : value;
    }

    public boolean hasAttribute(String attributeName) {
        return attributes.containsKey(attributeName);
    }

    public void setAttribute(String attributeName, String value) {
        attributes.put(attributeName, value);
    }

    /**
     * @return the first child element with the given name, or null
     */
    public Configuration getChild(String childName) {
        for (Configuration child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the child elements with the given name in document order; empty when there are none
     */
    public List<Configuration> getChildrenByName(String childName) {
        List<Configuration> result = new ArrayList<Configuration>();
        for (Configuration child : children) {
            if (child.name.equals(childName)) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * @return all child elements in document order (read-only)
     */
    public List<Configuration> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public void addChild(Configuration child) {
        children.add(child);
    }

    /**
     * @return the element's own text (concatenated text and CDATA nodes), or null when it has none
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
