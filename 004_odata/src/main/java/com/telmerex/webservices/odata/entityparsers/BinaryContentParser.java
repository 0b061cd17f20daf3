package com.telmerex.webservices.odata.entityparsers;

import com.telmerex.storage.BinaryContent;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.validation.EntityParser;

import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that handles parsing of BinaryContent property objects from XML and JSON
 * data.
 */
public class BinaryContentParser
		extends EntityParser<BinaryContent>
{
	// begin-custom-fields
	// ----------------------------------------------------------------
	// PRIVATE STATIC TAG PATTERN FIELDS
	// ----------------------------------------------------------------
	private static final Pattern PUBLICATION_ID_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.PUBLICATION_ID.getName());
	/**
	 * Each tag pattern accepts an optional "prefix:" before the property name, so both the bare
	 * and the prefixed element names match. matches() requires the whole node name to match.
	 */
	private static final Pattern BINARY_ID_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.BINARY_ID.getName());
	private static final Pattern VARIANT_ID_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.VARIANT_ID.getName());

	// ----------------------------------------------------------------
	// LOGGING FIELDS
	// ----------------------------------------------------------------
	private final Logger log = LoggerFactory.getLogger(BinaryContentParser.class);

	// end-custom-fields

	// begin-custom-constructors
	/**
	 * Private constructor for the binary content parser
	 */
	private BinaryContentParser()
	{}
	// end-custom-constructors

	/**
	 * Static method for parsing binary content from input
	 * 
	 * @param inputString
	 *            a String that represents the binary content to be parsed
	 * @param mediaType
	 *            the entry media type
	 * @return a BinaryContent object with properties parsed from the input
	 *         string
	 * @throws ODataParsingException if the input cannot be parsed
	 */
	public static BinaryContent parseEntity(String inputString,
			ODataMediaType mediaType)
			throws ODataParsingException
	{
		// The constructor is private, so this static method is the only way to parse. Each call
		// uses a fresh instance.
		return new BinaryContentParser().parse(inputString, mediaType);
	}

	// begin-custom-parsejson
	/**
	 * Parses out a binary content from a JSON expression
	 * 
	 * @param inputString
	 *            a String that represents the binary content
	 * @return an object representing the binary content
	 * @throws ODataParsingException if JSON properties cannot be parsed
	 */
	@Override
	protected BinaryContent parseJSON(String inputString)
			throws ODataParsingException
	{
		// All three JSON properties are required. A missing or mistyped one raises JSONException,
		// which is rethrown below as ODataParsingException.
		final JSONObject jsonObject = extractJSONProperties(inputString);
		try
		{
			final BinaryContent binaryContent = new BinaryContent();
			binaryContent.setPublicationId(
					jsonObject.getInt(ODataEntryPropertyNames.PUBLICATION_ID.getName()));
			binaryContent.setBinaryId(
					jsonObject.getInt(ODataEntryPropertyNames.BINARY_ID.getName()));
			// The id is normalized before it is decoded, so "default", empty and "null" become the
			// placeholder first.
			binaryContent.setVariantId(
					BinaryVariantParser.decodeVariantId(
							BinaryVariantParser.normalizeVariantId(jsonObject.getString(
									ODataEntryPropertyNames.VARIANT_ID.getName()))));
			log.debug("Parsed {} from input string.", binaryContent);
			return binaryContent;
		} catch (JSONException e)
		{
			log.debug("Could not find/parse one of the binaryContent fields from the" +
					" json input string.");
			throw new ODataParsingException("Could not find/parse one of the" +
					" binaryContent fields from the json input string.", e);
		}
	}
	// end-custom-parsejson

	// begin-custom-parsexml
	/**
	 * Provides an implementation of how to parse a {@link BinaryContent} object
	 * from the XML data.
	 * 
	 * @return the deserialized {@link BinaryContent} entity
	 * @throws ODataParsingException in case there was any problem while parsing the
	 * entity data
	 */
	@Override
	protected BinaryContent parseXML(String inputString)
			throws ODataParsingException
	{
		// Unlike the JSON path, nothing is required here. An absent element leaves its field at
		// the BinaryContent default, and a repeated element overwrites the earlier value.
		final NodeList properties = extractStreamXMLPropertyList(inputString);
		BinaryContent binaryContent = new BinaryContent();
		for (int i = 0; i < properties.getLength(); i++)
		{
			final Node childI = properties.item(i);
			final String nodeName = childI.getNodeName();
			// Text and whitespace nodes between the property elements are skipped. Unrecognised
			// element names are ignored.
			if (Node.ELEMENT_NODE == childI.getNodeType())
			{
				if (PUBLICATION_ID_TAG_PATTERN.matcher(nodeName).matches())
				{
					binaryContent.setPublicationId(
							parseInt(childI.getTextContent(),
									ODataEntryPropertyNames.PUBLICATION_ID.getName()));
				} else if (BINARY_ID_TAG_PATTERN.matcher(nodeName).matches())
				{
					binaryContent.setBinaryId(
							parseInt(childI.getTextContent(),
									ODataEntryPropertyNames.BINARY_ID.getName()));
				} else if (VARIANT_ID_TAG_PATTERN.matcher(nodeName)
						.matches())
				{
					binaryContent.setVariantId(
							BinaryVariantParser.decodeVariantId(
									BinaryVariantParser.normalizeVariantId(parseString(childI))));
				}
			}
		}
		log.debug("Parsed {} from input string.", binaryContent);
		return binaryContent;
	}
	// end-custom-parsexml
}
