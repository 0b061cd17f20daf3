package com.telmerex.webservices.odata.input;

import com.telmerex.util.TelmerexReflectionException;
import com.telmerex.webservices.QueryException;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * <strong>ODataInputElement</strong>
 * </p>
 * Represents one element in a query string sent by the client. The element
 * itself may be an elementType none, one or more identifiers.
 *
 */
public class ODataInputElement {

    public static final String DEFAULT_ID = "Id";

    public static final String PUBLICATION_ID = "PublicationId";

    private static final Pattern PAIR_SPLITTER = Pattern.compile(",");

    /**
     * Greedy and used only with matches(), so the pair must start and end with a quote. "'a'b'"
     * yields "a'b".
     */
    private static final Pattern SINGLE_QUOTES = Pattern.compile("'(.+)'");

    /** The type of element identified. */
    private ODataInputElementType type;

    /** A map of identifiers. */
    private Map<String, String> identifiers = new HashMap<String, String>();

    /** The optionally chained element. */
    private ODataInputElement chainedElement;

    /** The resolver responsible for identifying the data. */
    private ResolverBase resolver;

    private boolean isSelectedElement;

    /**
     * Constructor.
     *
     * @param type The type of element identified.
     * @param identifier The identifier.
     * @throws QueryException when an error occurs during parsing.
     */
    public ODataInputElement(final ODataInputElementType type, final String identifier) throws QueryException {

        // A property stores its name under "Id" and gets no resolver. Every other type parses its
        // parenthesised keys and has a resolver built through reflection.
        this.type = type;
        if (type == ODataInputElementType.ODATA_PROPERTY) {
            identifiers.put(DEFAULT_ID, identifier);
        } else {
            parseIdentifier(identifier);
            try {
                resolver = type.getResolver(this);
            } catch (TelmerexReflectionException e) {
                throw new QueryException("Resulted in an unresolvable type.", e);
            }
        }
    }

    private void parseIdentifier(final String identifier) throws QueryException {

        // Expects the surrounding parentheses and strips them: "(5)" gives Id=5, and
        // "(PublicationId=2,Id=7)" gives two entries. Null, "()" or shorter leaves the map empty,
        // which makes the element a collection.
        if (identifier != null && identifier.length() > 2) {
            String strippedIdentifier = identifier.substring(1, identifier.length() - 1);
            // Splits on every comma, including commas inside quotes.
            String[] pairs = PAIR_SPLITTER.split(strippedIdentifier);
            boolean multipleIdentifiers = pairs.length > 1;
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                String key;
                String value;
                if (idx != -1) {
                    // Splits at the first "="; keyed values keep their quotes, so "Id='x'" stores
                    // "'x'".
                    key = pair.substring(0, idx);
                    value = pair.substring(idx + 1, pair.length());
                } else {
                    // the simple case key was not included, assume ID
                    // in a multiple assumption case that is not allowed.
                    if (multipleIdentifiers) {
                        throw new QueryException("Identifier not specific enough, this is needed "
                                + "when using multiple identifiers.");
                    }
                    key = DEFAULT_ID;
                    Matcher singleQuotes = SINGLE_QUOTES.matcher(pair);
                    if (singleQuotes.matches()) {
                        value = singleQuotes.group(1);
                    } else {
                        value = pair;
                    }
                }
                // With a duplicate key, the later value replaces the earlier one.
                identifiers.put(key, value);
            }
        }
    }

    /**
     * Returns the type of element that has been identified.
     *
     * @return ODataInputElementType The object representing the type.
     */
    public ODataInputElementType getType() {

        return type;
    }

    /**
     * @return the resolver
     */
    public ResolverBase getResolver() {

        return resolver;
    }

    /**
     * Returns a set of all possible keys available. In the case of a true identifier the set would contain only
     * one entry: <strong>Id</strong>.
     *
     * @return Set containing a list of keys in the identifiers map.
     */
    public Set<String> getIdentifierKeys() {

        // A live view of the map's keys.
        return identifiers.keySet();
    }

    /**
     * Returns the identifier value for the specified key.
     *
     * @param key The key to use for the lookup.
     * @return The value of the identifier.
     */
    public String getIdentifier(final String key) {

        return identifiers.get(key);
    }

    /**
     * Returns the chained element if available.
     *
     * @return The chained element.
     */
    public ODataInputElement getChainedElement() {

        return chainedElement;
    }

    /**
     * Returns whether this is a collection, meaning the {@link #identifiers} map is empty since it is not part of
     * the request.
     *
     * @return <strong>true</strong> If this is a collection extraction <strong>false</strong> If one
     * or more identifiers have been provided.
     */
    public boolean isCollection() {

        // Never true for a property element, because its constructor always stores "Id".
        return identifiers.isEmpty();
    }

    /**
     * Allows retrieving whether this object is the selected object in the request string.
     *
     * @return boolean value indicating whether this object is the selected object in the request string.
     */
    public boolean isSelectedElement() {

        return isSelectedElement;
    }

    public void setSelectedElement(final boolean isSelectedElement) {

        this.isSelectedElement = isSelectedElement;
    }

    /**
     * Setter for the chained element.
     *
     * @param chainedElement The chained element to set.
     */
    public void setChainedElement(final ODataInputElement chainedElement) {

        this.chainedElement = chainedElement;
    }

    @Override
    public String toString() {

        return String.format("ODataInputElement{type=%s, identifiers(%s), chained=%s}", type, identifiers,
                chainedElement);
    }
}
