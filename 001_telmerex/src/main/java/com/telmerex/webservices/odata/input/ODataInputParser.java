package com.telmerex.webservices.odata.input;

import com.telmerex.webservices.QueryException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * <strong>ODataInputParser</strong>
 * </p>
 * Assists in resolving the incoming request, based on the query string.
 *
 */
public class ODataInputParser {

    /** The log. */
    private static final Logger LOG = LoggerFactory.getLogger(ODataInputParser.class);

    /** Pattern used to extract all entity parts from the query string. */
    private static final Pattern SPLIT_PATTERN = Pattern.compile("/");

    /** Pattern to recognize an input element. */
    private static final Pattern ENTITY_PATTERN = Pattern.compile("(\\w+)(\\(.*\\))?");

    /**
     * Matched ignoring case; this is the only segment allowed after a property.
     */
    private static final String VALUE_OPERATOR = "value";

    /**
     * Conduct a parse of a query string.
     *
     * @param queryString The incoming query string.
     * @return The input elements.
     * @throws QueryException when an error occurs during parsing.
     */
    public static ODataInputElement parse(final String queryString) throws QueryException {

        LOG.trace("Parsing following queryString: " + queryString);
        // read the entities and place the information in the list
        ODataInputElement lastElement = null;
        // Splits on "/" and skips blank parts, so "Pages(1)//Title" parses like "Pages(1)/Title".
        // Each element chains to the one before it, so the last element is returned and callers
        // walk back through getChainedElement. An empty or blank string returns null.
        for (String part : SPLIT_PATTERN.split(queryString)) {
            if (part.trim().length() > 0) {
                lastElement = checkEntityInput(part, lastElement);
            }
        }
        return lastElement;
    }

    /**
     * Checks if the path element matches the entity pattern.
     *
     * @param pathElement Individual entity from the path sent by the client.
     * @param lastElement The previously parsed element, or null.
     * @return the ODataInputElement thus created.
     * @throws QueryException when an error occurs during parsing.
     */
    private static ODataInputElement checkEntityInput(final String pathElement,
            final ODataInputElement lastElement) throws QueryException {

        Matcher matcher = ENTITY_PATTERN.matcher(pathElement);

        // find() rather than matches(): leading non-word characters and trailing text are ignored,
        // so "$value" is read as "value" and "Pages(1)x" as "Pages(1)".
        if (matcher.find()) {
            ODataInputElementType elementType =
                    OdataInputElementTypeFactory.getType(matcher.group(1));
            String identifier;
            // if the element type is a property there is no group(2) available
            if (elementType == ODataInputElementType.ODATA_PROPERTY) {
                identifier = matcher.group(1);
                if (lastElement == null) {
                    throw new QueryException("Property '" + identifier + "' cannot be requested, there was no "
                            + "resource selected");
                }
            } else {
                // Null when there are no parentheses, which leaves the element a collection.
                identifier = matcher.group(2);
            }

            ODataInputElement element =
                    new ODataInputElement(elementType, identifier);

            // Runs after construction, so the resolver is already built when an invalid order is
            // rejected.
            checkInputSequence(lastElement, element);

            return element;
        }
        throw new QueryException(pathElement + " does not conform to the specifications.");
    }

    private static void checkInputSequence(final ODataInputElement lastElement,
            final ODataInputElement currentElement) throws QueryException {

        // The first element has nothing to chain to.
        if (lastElement != null) {
            ODataInputElementType previousType = lastElement.getType();
            String propertyName = currentElement.getIdentifier(ODataInputElement.DEFAULT_ID);
            if (!ODataInputElementType.ODATA_PROPERTY.equals(previousType)) {
                currentElement.setChainedElement(lastElement);
            } else if (ODataInputElementType.ODATA_PROPERTY.equals(previousType)) {
                // After a property, only "value" (for example "$value") may follow.
                if (!VALUE_OPERATOR.equalsIgnoreCase(propertyName)) {
                    throw new QueryException("Property '" + propertyName + "' can only be part of the select clause "
                            + "and cannot be nested");
                }
                currentElement.setChainedElement(lastElement);
            }
        }
    }

}
