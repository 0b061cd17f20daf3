package com.telmerex.webservices.odata.entityparsers;

import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.BinaryVariantPK;
import com.telmerex.util.Base64;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;
import com.telmerex.webservices.odata.validation.EntityParser;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that handles parsing of BinaryVariant property objects from XML and JSON
 * data.
 */
public class BinaryVariantParser
		extends EntityParser<BinaryVariant>
{
	// begin-custom-fields
	// ----------------------------------------------------------------
	// PRIVATE STATIC TAG PATTERN FIELDS
	// ----------------------------------------------------------------
	private static final Pattern PUBLICATION_ID_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.PUBLICATION_ID.getName());
	/**
	 * All tag patterns here accept the property name with or without a "prefix:" namespace part,
	 * and must match the whole node name.
	 */
	private static final Pattern BINARY_ID_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.BINARY_ID.getName());
	private static final Pattern VARIANT_ID_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.VARIANT_ID.getName());
	private static final Pattern DESCRIPTION_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.DESCRIPTION.getName());
	private static final Pattern IS_COMPONENT_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.IS_COMPONENT.getName());
	private static final Pattern PATH_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.PATH.getName());
	private static final Pattern URLPATH_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.URL_PATH.getName());
	private static final Pattern TYPE_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.BINARY_TYPE.getName());

	// ----------------------------------------------------------------
	// LOGGING FIELDS
	// ----------------------------------------------------------------
	private static final Logger log = LoggerFactory.getLogger( BinaryVariantParser.class );

	// end-custom-fields

	// begin-custom-constructors
	/**
	 * Private constructor for the binary variant parser
	 */
	private BinaryVariantParser()
	{}
	// end-custom-constructors

	/**
	 * Static method for parsing binary variant from input
	 * 
	 * @param inputString
	 *            a String that represents the binary variant to be parsed
	 * @param mediaType
	 *            the entry media type
	 * @return a BinaryVariant object with properties parsed from the input
	 *         string
	 * @throws ODataParsingException if the input cannot be parsed
	 */
	public static BinaryVariant parseEntity(String inputString,
			ODataMediaType mediaType)
			throws ODataParsingException
	{
		// The constructor is private, so this is the only entry point. Each call uses a fresh
		// instance.
		return new BinaryVariantParser().parse(inputString, mediaType);
	}

	// begin-custom-parsejson
	/**
	 * Parses out a binary variant from a JSON expression
	 * 
	 * @param inputString
	 *            a String that represents the binary variant
	 * @return an object representing the binary variant
	 * @throws ODataParsingException if JSON properties cannot be parsed
	 */
	@Override
	protected BinaryVariant parseJSON(String inputString)
			throws ODataParsingException
	{
		// Every property is required here, including description, path and URL. Any one missing
		// fails the whole parse with ODataParsingException.
		final JSONObject jsonObject = extractJSONProperties(inputString);
		try
		{
			final BinaryVariant binaryVariant = new BinaryVariant();
			// The key object must exist before its setters are reached through
			// getBinaryVariantId().
			binaryVariant.setBinaryVariantId(new BinaryVariantPK());
			binaryVariant.getBinaryVariantId().setPublicationId(
					jsonObject.getInt(ODataEntryPropertyNames.PUBLICATION_ID.getName()));
			binaryVariant.getBinaryVariantId().setBinaryId(
					jsonObject.getInt(ODataEntryPropertyNames.BINARY_ID.getName()));
			// Normalized first, so "default", empty and "null" are replaced by the placeholder,
			// which is stored without decoding.
			binaryVariant.getBinaryVariantId().setVariantId(
					normalizeAndDecodeVariantId(
							jsonObject.getString(ODataEntryPropertyNames.VARIANT_ID.getName())));
			binaryVariant.setBinaryType(
					jsonObject.getString(ODataEntryPropertyNames.BINARY_TYPE.getName()));
			binaryVariant.setComponent(
					jsonObject.getBoolean(ODataEntryPropertyNames.IS_COMPONENT.getName()));
			binaryVariant.setDescription(
					jsonObject.getString(ODataEntryPropertyNames.DESCRIPTION.getName()));
			binaryVariant.setPath(
					jsonObject.getString(ODataEntryPropertyNames.PATH.getName()));
			binaryVariant.setUrl(
					jsonObject.getString(ODataEntryPropertyNames.URL_PATH.getName()));
			log.debug("Parsed {} from input string.", binaryVariant);
			return binaryVariant;
		} catch (JSONException e)
		{
			log.debug("Could not find/parse one of the BinaryVariant fields from the" +
					" json input string.");
			throw new ODataParsingException("Could not find/parse one of the" +
					" BinaryVariant fields from the json input string.", e);
		}
	}
	// end-custom-parsejson

	// begin-custom-parsexml
	
	/**
	 * Provides an implementation of how to parse a {@link BinaryVariant} object
	 * from the XML data.
	 * 
	 * @return the deserialized {@link BinaryVariant} entity
	 * @throws ODataParsingException in case there was any problem while parsing the
	 * entity data
	 */
	@Override
	protected BinaryVariant parseXML(String inputString)
			throws ODataParsingException
	{
		final NodeList properties = extractXMLPropertyList(inputString);
		BinaryVariant binaryVariant = new BinaryVariant();
		// The key is created up front so the key setters below have a target even when no key
		// element appears.
		binaryVariant.setBinaryVariantId(new BinaryVariantPK());
		for (int i = 0; i < properties.getLength(); i++)
		{
			final Node childI = properties.item(i);
			final String nodeName = childI.getNodeName();			
			if (Node.ELEMENT_NODE == childI.getNodeType())
			{
				if (PUBLICATION_ID_TAG_PATTERN.matcher(nodeName).matches())
				{
					binaryVariant.getBinaryVariantId().setPublicationId(
							parseInt(childI.getTextContent(),
									ODataEntryPropertyNames.PUBLICATION_ID.getName()));
				} else if (BINARY_ID_TAG_PATTERN.matcher(nodeName).matches())
				{
					binaryVariant.getBinaryVariantId().setBinaryId(
							parseInt(childI.getTextContent(),
									ODataEntryPropertyNames.BINARY_ID.getName()));
				} else if (VARIANT_ID_TAG_PATTERN.matcher(nodeName).matches())
				{
					// Same normalize-then-decode order as the JSON path.
					binaryVariant.getBinaryVariantId().setVariantId(
							normalizeAndDecodeVariantId(parseString(childI)));
				} else if (DESCRIPTION_TAG_PATTERN.matcher(nodeName).matches())
				{
					binaryVariant.setDescription(parseString(childI));
				} else if (IS_COMPONENT_TAG_PATTERN.matcher(nodeName).matches())
				{
					binaryVariant.setComponent(parseBoolean(childI.getTextContent(), ""));
				} else if (PATH_TAG_PATTERN.matcher(nodeName).matches())
				{
					binaryVariant.setPath(parseString(childI));
				} else if (URLPATH_TAG_PATTERN.matcher(nodeName).matches())
				{
					binaryVariant.setUrl(parseString(childI));
				} else if (TYPE_TAG_PATTERN.matcher(nodeName).matches())
				{
					binaryVariant.setBinaryType(parseString(childI));
				}				
			} // end if node is element
		} // end for all properties
		log.debug("Parsed {} from input string.", binaryVariant);
		return binaryVariant;
	}
	// end-custom-parsexml
	
	// begin-custom-methods

	private static String normalizeAndDecodeVariantId(String variantId) {
		final String normalizedVariantId = normalizeVariantId(variantId);
		if ("[#def#]".equals(normalizedVariantId)) {
			return normalizedVariantId;
		}
		return decodeVariantId(normalizedVariantId);
	}

	public static String normalizeVariantId(String variantId) {
		// Maps the three spellings of "no variant" onto one stored placeholder. For example
		// "default" becomes "[#def#]", while any other id is returned unchanged. Emptiness is as
		// judged by StringUtils.isEmpty.
		String normalizedVariantId = variantId;
		if ("default".equals(variantId) || StringUtils.isEmpty(variantId)
				|| "null".equals(variantId)) {
			normalizedVariantId = "[#def#]";
		}
		return normalizedVariantId;
	}
	
	/**
	 * This is the outbound counterpart of normalizeVariantId. Any id BinaryVariantPK treats as
	 * empty is shown as "default", and other ids pass through unchanged.
	 */
	public static String denormalizeVariantId(String variantId) {
		String denormalizedVariantId = variantId;
		if (BinaryVariantPK.isEmptyVariantId(variantId)) {
			denormalizedVariantId = "default";
		}
		return denormalizedVariantId;
	}

	/**
	 * Reads the argument as ASCII Base64 and returns the decoded bytes as UTF-8 text. If a charset
	 * is unavailable, the input is returned as-is. A null argument throws NullPointerException at
	 * getBytes.
	 */
	public static String decodeVariantId(String variantId) {
		String decodedVariantId = variantId;
		try {
			decodedVariantId = new String(
					Base64.decode(decodedVariantId.getBytes("ASCII")), "UTF-8");
			log.trace("Decoded variantId:" + decodedVariantId);
		} catch (UnsupportedEncodingException e) {
			log.error("UTF-8 encoding is not supported, leaving the URL encoded!");
		}
		return decodedVariantId;
	}

	/**
	 * This is the inverse of decodeVariantId: UTF-8 bytes are encoded to Base64 and read back as
	 * ASCII. On a missing charset the input is returned unchanged, and a null argument throws
	 * NullPointerException.
	 */
	public static String encodeVariantId(String variantId) {
		String encodedVariantId = variantId;
		try {
			encodedVariantId = new String(
					Base64.encode(encodedVariantId.getBytes("UTF-8")), "ASCII");
			log.trace("Encoded variantId:" + encodedVariantId);
		} catch (UnsupportedEncodingException e) {
			log.error("UTF-8 encoding is not supported, leaving the URL encoded!");
		}
		return encodedVariantId;
	}
		
	// end-custom-methods
}
