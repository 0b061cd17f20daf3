/* Stand-in for the maker's configuration library: only the members this project calls. */
package com.telmerex.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads values from a {@link Configuration} tree by a small XPath-like path.
 * <p>
 * Path syntax: steps separated by '/'. An absolute path (leading '/') starts with the name of the
 * element held by the given Configuration ("/Configuration/OData/DefaultTop"); a relative path
 * starts with its children. An element step is a name or '*', optionally followed by predicates
 * <code>[@Attr='value']</code>. The last step may be <code>@Attr</code> (attribute value) or
 * <code>text()</code> (element text). A path ending in an element gives that element's text for the
 * value getters and the element itself for getConfiguration(s).
 * <p>
 * Every method accepts a null Configuration and then returns the default, null or an empty list.
 */
public final class ConfigurationHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationHelper.class);

    private ConfigurationHelper() {
    }

    public static String getStringValue(Configuration configuration, String path, String defaultValue) {
        String value = selectValue(configuration, path);
        return value == null ? defaultValue : value;
    }

    /**
     * A missing or non-numeric value gives the default.
     */
    public static int getIntValue(Configuration configuration, String path, int defaultValue) {
        String value = selectValue(configuration, path);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            LOG.warn("Value '{}' at {} is not a number; using {}", value, path, defaultValue);
            return defaultValue;
        }
    }

    /**
     * "true" (any case) is true, any other present value is false; a missing value gives the default.
     */
    public static boolean getBooleanValue(Configuration configuration, String path, boolean defaultValue) {
        String value = selectValue(configuration, path);
        return value == null ? defaultValue : "true".equalsIgnoreCase(value);
    }

    /**
     * @return the first element the path selects, or null
     */
    public static Configuration getConfiguration(Configuration configuration, String path) {
        List<Configuration> found = getConfigurations(configuration, path);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @return the elements the path selects in document order; empty when there are none or the path
     *         ends in an attribute or text()
     */
    public static List<Configuration> getConfigurations(Configuration configuration, String path) {
        Path parsed = Path.parse(path);
        if (configuration == null || parsed == null || parsed.attribute != null || parsed.text) {
            return Collections.emptyList();
        }
        return parsed.selectElements(configuration);
    }

    /*
     * Trimmed attribute value or element text of the first node that has one; null when absent or
     * empty.
     */
    private static String selectValue(Configuration configuration, String path) {
        Path parsed = Path.parse(path);
        if (configuration == null || parsed == null) {
            return null;
        }
        for (Configuration element : parsed.selectElements(configuration)) {
            String value = parsed.attribute != null
                    ? (element.hasAttribute(parsed.attribute) ? attributeOf(element, parsed.attribute) : null)
                    : element.getContent();
            if (value != null) {
                value = value.trim();
                if (value.length() > 0 || parsed.attribute != null) {
                    return value;
                }
            }
        }
        return null;
    }

    private static String attributeOf(Configuration element, String name) {
        try {
            return element.getAttribute(name);
        } catch (ConfigurationException e) {
            return null;
        }
    }

    /** One element step: a name (or "*") plus attribute predicates. */
    private static final class Step {
        private final String name;
        private final List<String[]> predicates = new ArrayList<String[]>();

        private Step(String name) {
            this.name = name;
        }

        private boolean matches(Configuration element) {
            if (!"*".equals(name) && !name.equals(element.getName())) {
                return false;
            }
            for (String[] predicate : predicates) {
                if (!element.hasAttribute(predicate[0])) {
                    return false;
                }
                if (predicate[1] != null && !predicate[1].equals(attributeOf(element, predicate[0]))) {
                    return false;
                }
            }
            return true;
        }
    }

    /** A parsed path: element steps plus an optional final attribute or text() selector. */
    private static final class Path {
        private final List<Step> steps = new ArrayList<Step>();
        private boolean absolute;
        private String attribute;
        private boolean text;

        private static Path parse(String path) {
            if (path == null || path.trim().length() == 0) {
                return null;
            }
            String p = path.trim();
            Path result = new Path();
            if (p.startsWith("/")) {
                result.absolute = true;
                p = p.substring(1);
            }
            List<String> rawSteps = split(p);
            for (int i = 0; i < rawSteps.size(); i++) {
                String raw = rawSteps.get(i).trim();
                boolean last = i == rawSteps.size() - 1;
                if (last && raw.startsWith("@")) {
                    result.attribute = raw.substring(1);
                } else if (last && "text()".equals(raw)) {
                    result.text = true;
                } else {
                    Step step = parseStep(raw);
                    if (step == null) {
                        LOG.warn("Unsupported configuration path: {}", path);
                        return null;
                    }
                    result.steps.add(step);
                }
            }
            return result;
        }

        /* Splits at '/' outside brackets and quotes. */
        private static List<String> split(String p) {
            List<String> parts = new ArrayList<String>();
            StringBuilder current = new StringBuilder();
            int depth = 0;
            char quote = 0;
            for (int i = 0; i < p.length(); i++) {
                char c = p.charAt(i);
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '\'' || c == '"') {
                    quote = c;
                } else if (c == '[') {
                    depth++;
                } else if (c == ']') {
                    depth--;
                } else if (c == '/' && depth == 0) {
                    parts.add(current.toString());
                    current.setLength(0);
                    continue;
                }
                current.append(c);
            }
            parts.add(current.toString());
            return parts;
        }

        /* Parses "name", "name[@A]" or "name[@A='v']" (several predicates allowed). */
        private static Step parseStep(String raw) {
            int bracket = raw.indexOf('[');
            String name = (bracket < 0 ? raw : raw.substring(0, bracket)).trim();
            if (name.length() == 0 || name.startsWith("@")) {
                return null;
            }
            Step step = new Step(name);
            String rest = bracket < 0 ? "" : raw.substring(bracket);
            while (rest.length() > 0) {
                int close = closingBracket(rest);
                if (!rest.startsWith("[") || close < 0) {
                    return null;
                }
                String predicate = rest.substring(1, close).trim();
                rest = rest.substring(close + 1).trim();
                if (!predicate.startsWith("@")) {
                    return null;
                }
                int eq = predicate.indexOf('=');
                if (eq < 0) {
                    step.predicates.add(new String[] {predicate.substring(1).trim(), null});
                } else {
                    String value = predicate.substring(eq + 1).trim();
                    if (value.length() >= 2 && (value.charAt(0) == '\'' || value.charAt(0) == '"')
                            && value.charAt(value.length() - 1) == value.charAt(0)) {
                        value = value.substring(1, value.length() - 1);
                    } else {
                        return null;
                    }
                    step.predicates.add(new String[] {predicate.substring(1, eq).trim(), value});
                }
            }
            return step;
        }

        private static int closingBracket(String s) {
            char quote = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '\'' || c == '"') {
                    quote = c;
                } else if (c == ']') {
                    return i;
                }
            }
            return -1;
        }

        private List<Configuration> selectElements(Configuration root) {
            List<Configuration> current = new ArrayList<Configuration>();
            int first = 0;
            if (absolute) {
                if (steps.isEmpty() || !steps.get(0).matches(root)) {
                    return current;
                }
                first = 1;
            }
            current.add(root);
            for (int i = first; i < steps.size(); i++) {
                Step step = steps.get(i);
                List<Configuration> next = new ArrayList<Configuration>();
                for (Configuration element : current) {
                    for (Configuration child : element.getChildren()) {
                        if (step.matches(child)) {
                            next.add(child);
                        }
                    }
                }
                current = next;
            }
            return current;
        }
    }
}
