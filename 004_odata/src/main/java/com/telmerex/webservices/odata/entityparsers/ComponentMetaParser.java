package com.telmerex.webservices.odata.entityparsers;

import com.telmerex.storage.ComponentMeta;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;

import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.w3c.dom.Node;

/**
 * Class that handles parsing of ComponentMeta property objects from XML and
 * JSON data.
 */
public class ComponentMetaParser
		extends ItemMetaParser<ComponentMeta>
{
	// begin-custom-fields
	// ----------------------------------------------------------------
	// PRIVATE STATIC TAG PATTERN FIELDS
	// ----------------------------------------------------------------
	private static final Pattern SCHEMA_ID_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.SCHEMA_ID.getName());
	/**
	 * This matches the name with or without a namespace prefix, like the schema id pattern.
	 */
	private static final Pattern IS_MULTIMEDIA_TAG_PATTERN = Pattern
			.compile("(\\w+:)?" + ODataEntryPropertyNames.IS_MULTIMEDIA.getName());

	// end-custom-fields

	// begin-custom-constructors
	/**
	 * Private constructor for the component meta parser
	 */
	private ComponentMetaParser()
	{}
	// end-custom-constructors

	/**
	 * Static method for parsing component meta representation from input
	 * 
	 * @param inputString
	 *            a String that represents the component meta to be parsed
	 * @param mediaType
	 *            the entry media type
	 * @return a ComponentMeta object with properties parsed from the input
	 *         string
	 * @throws ODataParsingException if the input cannot be parsed
	 */
	public static ComponentMeta parseEntity(String inputString,
			ODataMediaType mediaType)
			throws ODataParsingException
	{
		// The constructor is private, so this is the only entry point. Each call uses a fresh
		// instance.
		return new ComponentMetaParser().parse(inputString, mediaType);
	}

	// begin-custom-methods

	// begin-custom-createspecificobj
	@Override
	protected ComponentMeta createSpecificObject()
	{
		// Returns a new instance on every call. Nothing is cached or shared.
		return new ComponentMeta();
	};

	// end-custom-createspecificobj

	// begin-custom-parseXMLspecificfields
	@Override
	protected void parseSpecificFieldsXML(ComponentMeta cMeta,
			Node childI)
			throws ODataParsingException
	{
		// Only the two component-specific tags are handled here. Any other node name is left
		// untouched.
		final String nodeName = childI.getNodeName();
		if (SCHEMA_ID_TAG_PATTERN.matcher(nodeName).matches())
		{
			cMeta.setSchemaId(parseInt(childI.getTextContent(),
					ODataEntryPropertyNames.SCHEMA_ID.getName()));
		} else if (IS_MULTIMEDIA_TAG_PATTERN.matcher(nodeName).matches())
		{
			cMeta.setMultimedia(
					parseBoolean(childI.getTextContent(),
							ODataEntryPropertyNames.IS_MULTIMEDIA.getName()));
		}
	}
	// end-custom-parseXMLspecificfields

	// begin-custom-parseJSONspecificfields
	@Override
	protected void parseSpecificFieldsJSON(ComponentMeta cMeta,
			JSONObject jsonObject)
			throws JSONException
	{
		// IsMultimedia is optional, and both a missing key and a JSON null leave it unset. These
		// keys are literals, unlike the XML path's ODataEntryPropertyNames, so a rename must be
		// made in both places.
		if (!jsonObject.isNull("IsMultimedia"))
			cMeta.setMultimedia(jsonObject.getBoolean("IsMultimedia"));

		// SchemaId is required. A missing or non-numeric value throws JSONException.
		cMeta.setSchemaId(jsonObject.getInt("SchemaId"));
	}
	// end-custom-parseJSONspecificfields

	// end-custom-methods
}
