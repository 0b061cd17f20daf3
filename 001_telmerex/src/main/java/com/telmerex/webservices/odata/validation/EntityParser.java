/*
 * Turns OData request bodies into entities of type T: parse picks JSON or XML by media type and
 * hands the string to the subclass's parseJSON or parseXML, which use the protected helpers here.
 * For XML the helpers walk the DOM from the document to entry, optionally content, and then
 * properties. At each step they require exactly one matching element child, then return the
 * children of properties for the subclass to read. The remaining helpers convert single values
 * (numbers, booleans, strings with m:null, JSON and XML dates) and report bad input as
 * ODataParsingException. The static factory is configured once, while document builders and date
 * formats are created per call.
 */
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

public abstract class EntityParser<T extends BaseEntity> {

	private static final Logger LOG = LoggerFactory.getLogger(EntityParser.class);

	private static final String PLUS_MINUS_FORMAT = "(\\+|\\-)";
	/**
	 * Matches the JSON form /Date(digits)/ with an optional +digits or -digits part, e.g.
	 * /Date(1000+0100)/; the digit runs may be empty, so /Date()/ also matches and is rejected
	 * later in parseJSONDate.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("/Date\\((\\d)*((\\+|\\-)(\\d)*)?\\)/");
	/**
	 * Groups used by normalizeMilliSecconds: 1 is the date plus hours and minutes with the
	 * trailing colon, 3 the whole seconds, 4 the fraction with its leading separator, 5 the zone
	 * (sign or z/Z, plus an optional hh:mm).
	 */
	private static final Pattern TIME_NORMALIZATION_PATTERN =
		Pattern.compile("(\\d+-\\d+-\\d+T\\d+:\\d+:)((\\d+)(.\\d+){0,1})((\\+|\\-|z|Z)(\\d+:\\d+){0,1}){0,1}");
	/**
	 * The trailing Z parses an RFC 822 offset such as +0100, which is why parseXMLDate removes the
	 * colon from +01:00.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	/**
	 * Compared against the lower-cased zone, so both z and Z count as UTC.
	 */
	private static final String UTC_TIME = "z";
	private static final Pattern PLUS_MINUS_PATTERN = Pattern.compile(PLUS_MINUS_FORMAT);
	/**
	 * Shared by all parsers; each extract call creates its own DocumentBuilder from it.
	 */
	private static final DocumentBuilderFactory DBF;
	/**
	 * The factory keeps its default of not being namespace aware, so getNodeName returns the
	 * qualified name such as atom:entry; the optional prefix group lets both entry and any
	 * prefixed entry match.
	 */
	private static final Pattern ENTRY_TAG_PATTERN = Pattern.compile("(\\w+:)?entry");
    private static final Pattern CONTENT_TAG_PATTERN = Pattern.compile("(\\w+:)?content");
	private static final Pattern PROPERTIES_TAG_PATTERN = Pattern.compile("(\\w+:)?properties");

	static {
		DBF = DocumentBuilderFactory.newInstance();
		// The parsed XML comes from clients, so DTDs and external entities are not allowed
		try {
			// A failing setFeature is only logged, and initialisation carries on with the settings
			// applied so far.
			DBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			LOG.warn("Could not disallow doctype declarations for the document builder factory.");
		}
		try {
			DBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			LOG.warn("Could not disable external entities for the document builder factory.");
		}
		DBF.setXIncludeAware(false);
		DBF.setExpandEntityReferences(false);
	}

	/**
	 * Only APPLICATION_JSON selects the JSON path; any other media type, including null, is parsed
	 * as XML.
	 */
	protected final T parse(final String inputString, final ODataMediaType mediaType) throws ODataParsingException {
		LOG.debug("Parsing input string={} with mediaType={}.", inputString, mediaType);

		if (mediaType == ODataMediaType.APPLICATION_JSON) {
			return parseJSON(inputString);
		} else {
			return parseXML(inputString);
		}
	}

	protected abstract T parseJSON(String inputString) throws ODataParsingException;

	protected abstract T parseXML(String inputString) throws ODataParsingException;

	/**
	 * Expects entry, then content, then properties, each the single matching element child of the
	 * node before it. The returned list holds every child of properties, so whitespace text nodes
	 * come back along with the elements. Configuration, SAX and IO failures are logged and
	 * rethrown as ODataParsingException with the original cause.
	 */
	protected NodeList extractXMLPropertyList(final String inputString) throws ODataParsingException {
		try {
			// A fresh builder per call keeps builder instances out of the static state shared by
			// all parsers.
			DocumentBuilder dbdr = DBF.newDocumentBuilder();
			Document parsedXML = dbdr.parse(new InputSource(new StringReader(inputString)));

			Node entry = this.getNodeChildWithName(parsedXML, ENTRY_TAG_PATTERN);

			Node content = this.getNodeChildWithName(entry, CONTENT_TAG_PATTERN);

			Node properties = this.getNodeChildWithName(content, PROPERTIES_TAG_PATTERN);

			return properties.getChildNodes();
		} catch (ParserConfigurationException e) {
			LOG.error("Could not configure used document builder!!!");
			throw new ODataParsingException("Could not configure used document builder!!!", e);
		} catch (SAXException e) {
			LOG.error("SAXException occured while trying to parse the input xml.");
			throw new ODataParsingException("SAXException occured while trying to parse the input xml.", e);
		} catch (IOException e) {
			LOG.error("IOException occured while trying to parse the input xml.");
			throw new ODataParsingException("IOException occured while trying to parse the input xml.", e);
		}
	}

	/**
	 * Same walk as extractXMLPropertyList, but properties is looked up directly under entry with
	 * no content element in between.
	 */
	protected NodeList extractStreamXMLPropertyList(final String inputString) throws ODataParsingException {
        try {
            DocumentBuilder dbdr = DBF.newDocumentBuilder();
            Document parsedXML = dbdr.parse(new InputSource(new StringReader(inputString)));

            Node entry = this.getNodeChildWithName(parsedXML, ENTRY_TAG_PATTERN);

            Node properties = this.getNodeChildWithName(entry, PROPERTIES_TAG_PATTERN);

            return properties.getChildNodes();
        } catch (ParserConfigurationException e) {
            LOG.error("Could not configure used document builder!!!");
            throw new ODataParsingException("Could not configure used document builder!!!", e);
        } catch (SAXException e) {
            LOG.error("SAXException occured while trying to parse the input xml.");
            throw new ODataParsingException("SAXException occured while trying to parse the input xml.", e);
        } catch (IOException e) {
            LOG.error("IOException occured while trying to parse the input xml.");
            throw new ODataParsingException("IOException occured while trying to parse the input xml.", e);
        }
    }

    /**
     * Searches only the direct children of parent and counts only element nodes whose qualified
     * name matches the pattern. Exactly one match is required: an empty child list, no match or a
     * second match each throws ODataParsingException. For example, an entry with both an
     * atom:content child and a content child fails as a duplicate.
     */
    private Node getNodeChildWithName(final Node parent, final Pattern childNamePattern) throws ODataParsingException {
		NodeList children = parent.getChildNodes();
		if (children == null) {
			LOG.error("Could not find XML '" + childNamePattern + "' node from which to parse input!!!");
			throw new ODataParsingException("Could not find XML '" + childNamePattern
					+ "' node from which to parse input!!!");
		}
		if (children.getLength() == 0) {
			LOG.error("Could not find XML '" + childNamePattern + "' node from which to parse input!!!");
			throw new ODataParsingException("Could not find XML '" + childNamePattern
					+ "' node from which to parse input!!!");
		}
		Node child = null;
		boolean foundMatch = false;

		for (int i = 0; i < children.getLength(); i++) {
			final Node childI = children.item(i);
			final String nodeName = childI.getNodeName();
			if (childNamePattern.matcher(nodeName).matches() && (Node.ELEMENT_NODE == childI.getNodeType())) {

				if (foundMatch) {
					LOG.error("XML node '" + childNamePattern + "' found multiple times in the input data!!!");
					throw new ODataParsingException("XML node '" + childNamePattern
							+ "' found multiple times in the input data!!!");
				} else {
					foundMatch = true;
					child = childI;
				}
			}
		}
		if ((child == null)) {
			LOG.error("Could not find XML '" + childNamePattern + "' node from which to parse input!!!");
			throw new ODataParsingException("Could not find XML '" + childNamePattern
					+ "' node from which to parse input!!!");
		}
		return child;
	}

	/**
	 * Requires a top-level object whose d member is itself an object, as in {"d":{"Name":"x"}},
	 * and returns that inner object; malformed JSON or any other shape becomes
	 * ODataParsingException.
	 */
	protected JSONObject extractJSONProperties(final String inputString) throws ODataParsingException {
		try {
			JSONObject jsonInput = new JSONObject(inputString);
			JSONObject jsonObject = jsonInput.getJSONObject("d");
			return jsonObject;
		} catch (JSONException e) {
			LOG.error("Could not get properties for entities because the json input string has unexpected format.");
			throw new ODataParsingException(
					"Could not get properties for entities because the json input string has unexpected format.", e);
		}
	}

	/**
	 * errorFieldMessage only names the field in the exception text; the NumberFormatException is
	 * kept as the cause.
	 */
	protected final int parseInt(final String intString, final String errorFieldMessage) throws ODataParsingException {
		try {
			return Integer.parseInt(intString);
		} catch (NumberFormatException e) {
			throw new ODataParsingException("Could not parse '" + errorFieldMessage + "' from input string! "
					+ e.getMessage(), e);
		}
	}


	protected final float parseFloat(final String floatString, final String errorFieldMessage)
		throws ODataParsingException {
		try {
			// Float.valueOf returns a boxed Float that is unboxed on return, and it accepts every
			// form that method defines, such as 1e3.
			return Float.valueOf(floatString);
		} catch (NumberFormatException e) {
			throw new ODataParsingException("Could not parse '" + errorFieldMessage + "' from input string! "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Returns the node's text, or null when the node has an attribute named literally m:null whose
	 * value is exactly true (case-sensitive).
	 */
	protected final String parseString(final Node node) {
		String textValue = node.getTextContent();
		if (node.getAttributes() != null && node.getAttributes().getNamedItem("m:null") != null
				&& node.getAttributes().getNamedItem("m:null").getNodeValue().equals("true")) {
			textValue = null;
		}

		return textValue;
	}

	protected final boolean parseBoolean(final String boolString, final String errorFieldMessage)
			throws ODataParsingException {
		// Case-insensitive, so TRUE and False are accepted; any other text, including null,
		// throws.
		if ("true".equalsIgnoreCase(boolString)) {
			return true;
		} else if ("false".equalsIgnoreCase(boolString)) {
			return false;
		} else {
			throw new ODataParsingException("Could not parse '" + errorFieldMessage + "' from input string: "
					+ boolString + "!");
		}
	}

	/**
	 * Returns null for text that StringUtils.isNotEmpty rejects, for the literal null and, with a
	 * warning, for text not in /Date(...)/ form. The part after + or - is dropped, not applied:
	 * /Date(1000+0100)/ gives new Date(1000). A leading minus is kept as the sign, so
	 * /Date(-1000)/ gives new Date(-1000).
	 */
	protected Date parseJSONDate(final String stringDate) {
		if (StringUtils.isNotEmpty(stringDate)) {
			if ("null".equals(stringDate)) {
				return null;
			} else {
				Matcher matcher = DATE_PATTERN.matcher(stringDate);
				if (matcher.matches()) {
					// Strips /Date( and )/, so /Date(1000+0100)/ becomes 1000+0100.
					String actualDate = stringDate.substring("/Date(".length(), stringDate.length() - ")/".length());
					String sign = actualDate.startsWith("-") ? "-" : "";
					// The sign is removed before splitting so that a negative time is not taken
					// for an offset; 1000+0100 splits into 1000 and 0100.
					String[] dateParts = PLUS_MINUS_PATTERN.split(actualDate.substring(sign.length()));
					// An empty first part comes from /Date()/ or from an offset alone such as
					// /Date(+0100)/.
					if ((dateParts == null) || (dateParts.length < 1) || dateParts[0].isEmpty()) {
						LOG.warn("Date could not be parsed: " + stringDate + ". Ignoring and returning null.");
						return null;
					}
					// A digit run beyond the long range makes Long.parseLong throw
					// NumberFormatException, which is not caught here.
					return new Date(Long.parseLong(sign + dateParts[0]));
				} else {
					LOG.warn("Date could not be recognized: " + stringDate + ". Ignoring and returning null.");
					return null;
				}
			}
		} else {
			return null;
		}

	}

	/**
	 * Normalizes the text, then drops the offset colon so DATE_FORMAT can read it:
	 * 2012-03-04T05:06:07.5+01:00 becomes 2012-03-04T05:06:07.500+01:00 and then
	 * 2012-03-04T05:06:07.500+0100. Text that the normalization pattern does not match comes back
	 * empty and goes to the isNotEmpty check.
	 */
	protected Date parseXMLDate(final Node childI) throws ODataParsingException {
		final String dateString = this.normalizeMilliSecconds(childI.getTextContent());

		if (StringUtils.isNotEmpty(dateString)) {
			// A new SimpleDateFormat per call, since instances of that class keep parse state and
			// are not thread-safe.
			final SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
			// Removes the third-from-last character, the colon of the hh:mm offset produced by
			// normalizeMilliSecconds.
			final String actualDateString = dateString.substring(0, dateString.length() - 3)
					+ dateString.substring(dateString.length() - 2, dateString.length());
			try {
				return df.parse(actualDateString);
			} catch (ParseException e) {
				throw new ODataParsingException("Could not parse date from input string '" + actualDateString + "'! "
						+ e.getMessage(), e);
			}
		} else {
			return null;
		}
	}

	/**
	 * Rewrites a timestamp to exactly three fraction digits and an explicit zone; text the pattern
	 * does not match in full yields an empty string. A fraction of .5 becomes .500, .123456
	 * becomes .123, and no fraction becomes .000. A missing zone or z/Z becomes +00:00, and any
	 * other zone is copied as matched.
	 */
	protected String normalizeMilliSecconds(final String dateToBeNormalized) {
		LOG.trace("Date to be normalized: {}", dateToBeNormalized);
		StringBuilder result = new StringBuilder("");
		final Matcher matcher = TIME_NORMALIZATION_PATTERN.matcher(dateToBeNormalized);
		if (matcher.matches()) {
			String normalizedSeconds = "";
			String nonNormalizedMilliseconds = matcher.group(4);
			String timeZone = matcher.group(5);
			if (nonNormalizedMilliseconds == null) {
				normalizedSeconds = ".000";
			} else {
				// Padding before taking four characters (the separator plus three digits) covers
				// fractions shorter than three digits.
				nonNormalizedMilliseconds += "000";
				normalizedSeconds = nonNormalizedMilliseconds.substring(0, 4);
			}
			result.append(matcher.group(1)).append(matcher.group(3)).append(normalizedSeconds);
			if (StringUtils.isNotEmpty(timeZone) && !UTC_TIME.equals(timeZone.toLowerCase())) {
				result.append(timeZone);
			} else {
				result.append("+00:00");
			}
		}
		LOG.trace("Normalized date: {}", result.toString());
		return result.toString();
	}
}
