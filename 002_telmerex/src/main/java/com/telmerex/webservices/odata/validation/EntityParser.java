package com.telmerex.webservices.odata.validation;

import com.telmerex.storage.BaseEntity;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base class for all OData entity parsers after input data was extracted from the various request resources.
 * Applies validation rules.
 *
 */
public abstract class EntityParser <T extends BaseEntity> {

    private static final String PLUS_MINUS_FORMAT = "(\\+|\\-)";

    /**
     * Matches the JSON form "/Date(1280328145977+0300)/": epoch milliseconds, then an optional
     * signed offset.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("/Date\\((\\d)*((\\+|\\-)(\\d)*)?\\)/");
    
    /**
     * For "2010-07-28T15:22:25.9+03:00" the groups are: 1 = "2010-07-28T15:22:", 3 = "25", 4 =
     * ".9", 5 = "+", 6 = "03:00". A "Z" suffix or a missing offset does not match.
     */
    private static final Pattern TIME_NORMALIZATION_PATTERN = Pattern.compile("(\\d+-\\d+-\\d+T\\d+:\\d+:)((\\d+)(.\\d+){0,1})(\\+|\\-)(\\d+:\\d+)");

    
    /**
     * Z expects an offset such as +0300, with no colon, which is why parseXMLDate removes the
     * colon.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    
    private static final Pattern PLUS_MINUS_PATTERN = Pattern.compile(PLUS_MINUS_FORMAT);
    
    private final Logger log = LoggerFactory.getLogger(EntityParser.class);

    private static final DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
    
    /**
     * The factory is not namespace-aware, so node names keep their prefix. The optional "\w+:"
     * lets "entry" and "atom:entry" both match, whatever the prefix.
     */
    private static final Pattern ENTRY_TAG_PATTERN = Pattern.compile("(\\w+:)?entry");
    
    private static final Pattern CONTENT_TAG_PATTERN =  Pattern.compile("(\\w+:)?content");
    
    private static final Pattern PROPERTIES_TAG_PATTERN = Pattern.compile("(\\w+:)?properties");

    static {
        // Reject DOCTYPE declarations so request bodies cannot pull in external entities
        try {
            DBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // This is the fallback when the parser lacks that feature. DOCTYPEs are then accepted,
            // and entity references are only left unexpanded.
            DBF.setExpandEntityReferences(false);
        }
    }

    /**
     * Initiates the parsing of the entity input string.
     *
     * @param inputString
     *      The XML or JSON data string of the entity.
     * @param mediaType
     *      The fact that the entity is supplied either as XML or as JSON.
     *
     * @return
     *      An entity that contains all properties that were set from the XML or JSON input.
     *
     * @throws com.telmerex.webservices.odata.exceptions.ODataParsingException
     *      If any error occurs while parsing.
     */
    protected final T parse(String inputString, ODataMediaType mediaType) throws ODataParsingException {
        log.debug("Parsing input string={} with mediaType={}.", inputString, mediaType);

        // Any other media type, including null, is parsed as XML.
        if (mediaType == ODataMediaType.APPLICATION_JSON) {
            return parseJSON(inputString);
        }

        return parseXML(inputString);
    }

    /**
     * Specifics of the XML parsing of the entity input string. Implemented by children classes.
     *
     * @param inputXML
     *      The XML data string of the entity.
     *
     * @return
     *      An entity that contains all properties that were set from the XML input.
     *
     * @throws com.telmerex.webservices.odata.exceptions.ODataParsingException
     *      If any error occurs while parsing.
     */
    protected abstract T parseXML(String inputXML) throws ODataParsingException;

    /**
     * Specifics of the JSON parsing of the entity input string. Implemented by children classes.
     *
     * @param inputJSON
     *      The JSON data string of the entity.
     *
     * @return
     *      An entity that contains all properties that were set from the JSON input.
     *
     * @throws com.telmerex.webservices.odata.exceptions.ODataParsingException
     *      If any error occurs while parsing.
     */
    protected abstract T parseJSON(String inputJSON) throws ODataParsingException;

    /**
     * Extracts the node of the XML document that contains the needed properties for the parsing.
     * @param inputString
     *      The input string containing all the xml data.
     * @return 
     *      The properties node of the document.
     * @throws ODataParsingException 
     *      When exceptions occurs during the parsing of the XML and the extraction of the node.
     */
    protected NodeList extractXMLPropertyList(String inputString) throws ODataParsingException {
        try {
            // A new builder is created per call because DocumentBuilder instances are not
            // thread-safe.
            DocumentBuilder dbdr = DBF.newDocumentBuilder();            
            Document parsedXML = dbdr.parse(new InputSource(new StringReader(inputString)));
            // entry must be the root element, since that is a Document's only element child. Each
            // level must hold exactly one matching element.
            Node entry = getNodeChildWithName(parsedXML, ENTRY_TAG_PATTERN);
            Node content = getNodeChildWithName(entry, CONTENT_TAG_PATTERN);
            Node properties = getNodeChildWithName(content, PROPERTIES_TAG_PATTERN);
            return properties.getChildNodes();
        } catch (ParserConfigurationException e) {
            log.error("Could not configure used document builder!!!");
            throw new ODataParsingException("Could not configure used document builder!!!", e);
        } catch (SAXException e) {
            log.error("SAXException occured while trying to parse the input xml.");
            throw new ODataParsingException("SAXException occured while trying to parse the input xml.", e);
        } catch (IOException e) {
            log.error("IOException occured while trying to parse the input xml.");
            throw new ODataParsingException("IOException occured while trying to parse the input xml.", e);
        }
    }

    protected NodeList extractStreamXMLPropertyList(String inputString) throws ODataParsingException {
        try {
            DocumentBuilder dbdr = DBF.newDocumentBuilder();
            Document parsedXML = dbdr.parse(new InputSource(new StringReader(inputString)));
            Node entry = getNodeChildWithName(parsedXML, ENTRY_TAG_PATTERN);
            // Here properties must sit directly under entry, with no content element in between.
            Node properties = getNodeChildWithName(entry, PROPERTIES_TAG_PATTERN);
            return properties.getChildNodes();
        } catch (ParserConfigurationException e) {
            log.error("Could not configure used document builder!!!");
            throw new ODataParsingException("Could not configure used document builder!!!", e);
        } catch (SAXException e) {
            log.error("SAXException occured while trying to parse the input xml.");
            throw new ODataParsingException("SAXException occured while trying to parse the input xml.", e);
        } catch (IOException e) {
            log.error("IOException occured while trying to parse the input xml.");
            throw new ODataParsingException("IOException occured while trying to parse the input xml.", e);
        }
    }
    
    /**
     * Extracts the one child nodes with the name provided.
     * @param parent
     *      The node parent from which to extract.
     * @param childNamePattern
     *      The expected pattern that the child needs to match.
     * @return
     *      The node matching the pattern for the child.
     * @throws ODataParsingException 
     *      If no child or more than one child match the expected chIld name.
     */
    private Node getNodeChildWithName(Node parent, Pattern childNamePattern) throws ODataParsingException {
        // Only direct children are searched. Text, comment and whitespace nodes fail the
        // element-type check, so formatting in the input is ignored.
        NodeList children = parent.getChildNodes();
        if (children == null) {
            log.error("Could not find XML '" + childNamePattern + "' node from which to parse input!!!");
            throw new ODataParsingException("Could not find XML '" 
                    + childNamePattern + "' node from which to parse input!!!");
        }
        
        if (children.getLength() == 0) {
            log.error("Could not find XML '" + childNamePattern + "' node from which to parse input!!!");
            throw new ODataParsingException("Could not find XML '" 
                    + childNamePattern + "' node from which to parse input!!!");
        }
        Node child = null;
        boolean foundMatch = false;
        for (int i = 0; i < children.getLength(); i++) {
            Node childI = children.item(i);
            String nodeName = childI.getNodeName();
            Matcher matcher = childNamePattern.matcher(nodeName);
            if (matcher.matches()
                    && (Node.ELEMENT_NODE == childI.getNodeType())) {
                // A second matching element fails the parse instead of the first match being used.
                if (foundMatch) {
                    log.error("XML node '" + childNamePattern + "' found multiple times in the input data!!!");
                    throw new ODataParsingException("XML node '" 
                            + childNamePattern + "' found multiple times in the input data!!!");
                }
                foundMatch = true;
                child = childI;
            }
        }
        if (child == null) {
            log.error("Could not find XML '" + childNamePattern + "' node from which to parse input!!!");
            throw new ODataParsingException("Could not find XML '" 
                    + childNamePattern + "' node from which to parse input!!!");
        }
        return child;
    }

    /**
     * Extracts the JSON object from which to extract further child objects.
     * @param inputString
     *      The whole JSON input string - entries and all.
     * @return 
     *      The JSON Object containing a list of properties.
     * @throws ODataParsingException 
     *      If the entries, their content and their properties could not be found in the input string.
     */
    protected JSONObject extractJSONProperties(String inputString) throws ODataParsingException {
        try {
            JSONObject jsonInput = new JSONObject(inputString);
            // The entity must be wrapped in a top-level "d" object, as in {"d": {...}}. A missing
            // or non-object "d" ends in ODataParsingException.
            JSONObject jsonObject = jsonInput.getJSONObject("d");
            return jsonObject;
        } catch (JSONException e) {
            log.error("Could not get properties for entities because the json input string "
                    + "has unexpected format.");
            throw new ODataParsingException("Could not get properties for entities because "
                    + "the json input string has unexpected format.", e);
        }
    }
    
    /**
     * Parses the int value.
     *
     * @param intString
     *      The int in the form of a string.
     *
     * @return
     *      The extracted int.
     *
     * @throws com.telmerex.webservices.odata.exceptions.ODataParsingException
     *      If the string cannot be parsed.
     */
    protected final int parseInt(String intString, String errorFieldMessage)
            throws ODataParsingException {

        try {
            // Null, blank, decimal and out-of-range values such as "2147483648" all throw
            // NumberFormatException, which is wrapped here.
            return Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            throw new ODataParsingException("Could not parse '" + errorFieldMessage + "' from input string! "
                    + e.getMessage(), e);
        }
    }

    /**
     * Parses the float value.
     *
     * @param floatString
     *      The float in the form of a string.
     *
     * @return
     *      The extracted float.
     *
     * @throws com.telmerex.webservices.odata.exceptions.ODataParsingException
     *      If the string cannot be parsed.
     */
    protected final float parseFloat(String floatString, String errorFieldMessage)
            throws ODataParsingException {

        try {
            // Float.valueOf also accepts "1e3", "NaN", "Infinity" and a trailing f or d. Values
            // too large for a float become Infinity rather than failing.
            return Float.valueOf(floatString);
        } catch (NumberFormatException e) {
            throw new ODataParsingException("Could not parse '" + errorFieldMessage + "' from input string! "
                    + e.getMessage(), e);
        }
    }

    /**
     * Extracts the string property.
     * @param node
     *      The node of the property - can point, for example, to an &lt;m:Description&gt; node.
     * @return 
     *      The string value.
     */
    protected final String parseString(Node node) {
        String textValue = node.getTextContent();
        // m:null="true" wins over any text in the node. The attribute is matched by its literal
        // qualified name and exact value, so another prefix or "True" is not read as null.
        if (node.getAttributes() != null
                && node.getAttributes().getNamedItem("m:null") != null
                && node.getAttributes().getNamedItem("m:null").getNodeValue().equals("true")) {
            textValue = null;
        }
        return textValue;
    }

    /**
     * Parses the boolean value.
     *
     * @param boolString
     *      The boolean in the form of a string.
     *
     * @return
     *      The extracted boolean.
     *
     * @throws com.telmerex.webservices.odata.exceptions.ODataParsingException
     *      If the string cannot be parsed.
     */
    protected final boolean parseBoolean(String boolString, String errorFieldMessage)
            throws ODataParsingException {
         // Matching ignores case. A null input, or any other text such as "1" or "0", throws.
         if ("true".equalsIgnoreCase(boolString)) {
             return true;
         } else if ("false".equalsIgnoreCase(boolString)) {
             return false;
         } else {
             throw new ODataParsingException("Could not parse '" + errorFieldMessage
                     + "' from input string: " + boolString + "!");
         }
    }

    /**
     * Parses a date from the JSON representation.
     * @param stringDate
     *      The JSON representation of the date - in the form of /Date(xxxxxxx+yyy)/
     * @return 
     *      The actual Date object.
     */
    protected Date parseJSONDate(String stringDate) {
        if (StringUtils.isNotEmpty(stringDate)) {
            // The literal text "null" gives null, as do empty or null input.
            if ("null".equals(stringDate)) {
                //NULL was returned as text from the JSON
                return null;
            }
            Matcher matcher = DATE_PATTERN.matcher(stringDate);
            if (matcher.matches()) {
                // Strips "/Date(" and ")/", so "/Date(1280328145977+0300)/" leaves
                // "1280328145977+0300".
                String actualDate = stringDate.substring("/Date(".length(), stringDate.length() - ")/".length());
                
                // Splits off the offset: "1280328145977+0300" becomes ["1280328145977", "0300"].
                String[] dateParts = PLUS_MINUS_PATTERN.split(actualDate);

                if (dateParts == null || dateParts.length < 1 || dateParts[0].isEmpty()) {
                    log.warn("Date could not be parsed: " + stringDate + ". Ignoring and returning null.");
                    return null;
                }

                // Only the epoch milliseconds are used and the offset is ignored, giving new
                // Date(1280328145977).
                return new Date(Long.parseLong(dateParts[0]));
            } else {
                // An unrecognised form is logged and yields null instead of an error.
                log.warn("Date could not be recognized: " + stringDate + ". Ignoring and returning null.");
                return null;
            }
        }
        return null;
        
    }

    /**
     * Parses the date representation from the XML input.
     * Example date string: 2010-07-28T15:22:25.977+03:00
     * Example date string: 2010-07-28T15:22:25.9+03:00
     * Example date string: 2010-07-26T10:12:39.000+03:00
     * @param childI
     *      The XML node that holds the data string.
     * @return 
     *      The actual Date object.
     * @throws ODataParsingException 
     *      If there was any problem with the parsing.
     */
    protected Date parseXMLDate(Node childI) throws ODataParsingException {
        //Need to add the fractional seconds in case they were not there.
        String dateString = normalizeMilliSecconds(childI.getTextContent());

        // Input that did not match the normalization pattern, including values with surrounding
        // whitespace, arrives here as "" and returns null instead of throwing.
        if (StringUtils.isNotEmpty(dateString)) {
            // A new formatter is created per call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
            // Removes the offset's colon for the Z pattern: "2010-07-28T15:22:25.900+03:00"
            // becomes "2010-07-28T15:22:25.900+0300". This assumes two-digit offset minutes.
            String actualDateString = dateString.substring(0, dateString.length() - 3) 
                    + dateString.substring(dateString.length() - 2, dateString.length());
            try {
                return df.parse(actualDateString);
            } catch (ParseException e) {
                throw new ODataParsingException("Could not parse date from input string '" 
                        + actualDateString + "'! " + e.getMessage(), e);
            }

        }
        return null;
    }
    
    /**
     * The milliseconds of a datetime need to be normalized.
     * When the input comes from the REST we should only consider 3 digits for the millis.
     * Any additional digits should be discarded.
     * Also, if the millisecond digits are missing, they would be added.
     * @param dateToBeNormalized
     *      The date string to be normalized.
     * @return 
     *      The normalized date string.
     */
    protected String normalizeMilliSecconds(String dateToBeNormalized) {
        log.trace("Date to be normalized: {}", dateToBeNormalized);
        StringBuilder result = new StringBuilder("");
        Matcher matcher = TIME_NORMALIZATION_PATTERN.matcher(dateToBeNormalized);
        // On no match, result stays empty, so callers get "" rather than the original input.
        if (matcher.matches()) {            
            String normalizedSeconds = "";
            String nonNormalizedMilliseconds = matcher.group(4);
            if (nonNormalizedMilliseconds != null) {
                // Pads, then cuts to the separator plus three digits: ".9" becomes ".900", ".977"
                // stays ".977", ".123456" becomes ".123".
                nonNormalizedMilliseconds += "000";
                normalizedSeconds = nonNormalizedMilliseconds.substring(0, 4);
            } else {
                // A missing fraction is supplied: "2010-07-28T15:22:25+03:00" becomes
                // "2010-07-28T15:22:25.000+03:00".
                normalizedSeconds = ".000";
            }

            // Group 2 is not used; the seconds are rebuilt from group 3 plus the normalized
            // fraction.
            result
                    .append(matcher.group(1))
                    .append(matcher.group(3))
                    .append(normalizedSeconds)
                    .append(matcher.group(5))
                    .append(matcher.group(6));

        }
        log.trace("Normalized date: {}", result.toString());
        return result.toString();
    }

}
