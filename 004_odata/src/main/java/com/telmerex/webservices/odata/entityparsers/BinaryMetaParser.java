package com.telmerex.webservices.odata.entityparsers;

import com.telmerex.storage.BinaryMeta;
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
 * Class that handles parsing of BinaryMeta property objects from XML and JSON
 * data.
 */
public class BinaryMetaParser
		extends EntityParser<BinaryMeta>
{
	// begin-custom-fields
	// ----------------------------------------------------------------
	// PRIVATE STATIC TAG PATTERN FIELDS
	// ----------------------------------------------------------------
	private static final Pattern PUBLICATION_ID_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.PUBLICATION_ID.getName());
	private static final Pattern BINARY_ID_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.BINARY_ID.getName());
	/**
	 * Like the other tag patterns, this matches the name with or without a namespace prefix.
	 */
	private static final Pattern TYPE_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.BINARY_TYPE.getName());

	// ----------------------------------------------------------------
	// LOGGING FIELDS
	// ----------------------------------------------------------------
	private final Logger log = LoggerFactory.getLogger(BinaryMetaParser.class);

	// end-custom-fields

	// begin-custom-constructors
	/**
	 * Private constructor for the binary meta parser
	 */
	private BinaryMetaParser()
	{}
	// end-custom-constructors

	/**
	 * Static method for parsing binary meta representation from input
	 * 
	 * @param inputString
	 *            a String that represents the binary meta to be parsed
	 * @param mediaType
	 *            the entry media type
	 * @return a BinaryMeta object with properties parsed from the input string
	 * @throws ODataParsingException if the input cannot be parsed
	 */
	public static BinaryMeta parseEntity(String inputString,
			ODataMediaType mediaType)
			throws ODataParsingException
	{
		// The constructor is private, so this is the only entry point. Each call uses a fresh
		// instance.
		return new BinaryMetaParser().parse(inputString, mediaType);
	}

	// begin-custom-parsexml

	/**
	 * Provides an implementation of how to parse a {@link BinaryMeta} object
	 * from the XML data.
	 * 
	 * @return the deserialized {@link BinaryMeta} entity
	 * @throws ODataParsingException in case there was any problem while parsing the
	 * entity data
	 */
	@Override
	protected BinaryMeta parseXML(String inputString)
			throws ODataParsingException
	{
		// An absent element leaves its field at the BinaryMeta default, and a repeated one
		// overwrites the earlier value. Non-element nodes and unknown tags are skipped.
		final NodeList properties = extractXMLPropertyList(inputString);
		BinaryMeta binaryMeta = new BinaryMeta();
		for (int i = 0; i < properties.getLength(); i++)
		{
			final Node childI = properties.item(i);
			final String nodeName = childI.getNodeName();
			if (Node.ELEMENT_NODE == childI.getNodeType())
			{
				if (PUBLICATION_ID_TAG_PATTERN.matcher(nodeName).matches())
				{
					binaryMeta.setPublicationId(
							parseInt(childI.getTextContent(),
									ODataEntryPropertyNames.PUBLICATION_ID.getName()));
				} else if (BINARY_ID_TAG_PATTERN.matcher(nodeName).matches())
				{
					// The binary id property is stored as the meta's item id.
					binaryMeta.setItemId(
							parseInt(childI.getTextContent(),
									ODataEntryPropertyNames.BINARY_ID.getName()));
				} else if (TYPE_TAG_PATTERN.matcher(nodeName).matches())
				{
					binaryMeta.setBinaryType(parseString(childI));
				}
			}
		}
		log.debug("Parsed {} from input string.", binaryMeta);
		return binaryMeta;
	}
	// end-custom-parsexml

	// begin-custom-parsejson
	/**
	 * Parses out a binary meta from a JSON expression
	 * 
	 * @param inputString
	 *            a String that represents the binary meta
	 * @return an object representing the binary meta
	 * @throws ODataParsingException if JSON properties cannot be parsed
	 */
	@Override
	protected BinaryMeta parseJSON(String inputString)
			throws ODataParsingException
	{
		// The publication id and binary id are required and throw JSONException when missing or
		// not numeric. The binary type is optional.
		final JSONObject jsonObject = extractJSONProperties(inputString);
		try
		{
			final BinaryMeta binaryMeta = new BinaryMeta();
			binaryMeta.setPublicationId(
					jsonObject.getInt(ODataEntryPropertyNames.PUBLICATION_ID.getName()));
			// The binary id goes into the item id, as on the XML path.
			binaryMeta.setItemId(
					jsonObject.getInt(ODataEntryPropertyNames.BINARY_ID.getName()));
			// isNull is true both for a missing key and for a JSON null. In either case the type
			// stays unset instead of being read as a string.
			if (!jsonObject.isNull(ODataEntryPropertyNames.BINARY_TYPE.getName()))
			{
				binaryMeta.setBinaryType(
						jsonObject.getString(ODataEntryPropertyNames.BINARY_TYPE.getName()));
			}
			log.debug("Parsed {} from input string.", binaryMeta);
			return binaryMeta;
		} catch (JSONException e)
		{
			log.debug("Could not find/parse one of the BinaryMeta fields from the" +
					" json input string.");
			throw new ODataParsingException("Could not find/parse one of the" +
					" BinaryMeta fields from the json input string.", e);
		}
	}
	// end-custom-parsejson
}
