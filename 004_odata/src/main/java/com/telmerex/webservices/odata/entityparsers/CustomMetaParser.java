package com.telmerex.webservices.odata.entityparsers;

import com.telmerex.broker.querying.MetadataType;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.util.StringUtils;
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
 * Helper class responsible with parsing CustomMeta objects.
 * 
 **/
public class CustomMetaParser
    extends EntityParser<CustomMetaValue>
{

	/**
	 * Tag matching works as in the other entity parsers: an optional word-character namespace
	 * prefix, and the whole node name must match.
	 */
	private static final Pattern PUBLICATION_ID_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.PUBLICATION_ID.getName());

	private static final Pattern ITEM_ID_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.ITEM_ID.getName());
	
	private static final Pattern ID_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.ID.getName());

	private static final Pattern KEY_NAME_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.KEY_NAME.getName());

	private static final Pattern ITEM_TYPE_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.ITEM_TYPE.getName());
	
	private static final Pattern FLOAT_VALUE_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.FLOAT_VALUE.getName());
	
	private static final Pattern STRING_VALUE_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.STRING_VALUE.getName());

	private static final Pattern DATE_VALUE_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.DATE_VALUE.getName());
    
    
    private final Logger log = LoggerFactory.getLogger(CustomMetaParser.class);

    /**
     * Instances are created only through parseEntity.
     */
    private CustomMetaParser()
    {
        // Hide constructor
    }
    
    /**
     * Parses the inputString into a CustomMeta using the parser corresponding
     * to the mediaType.
     *
     * @param inputString Input string that needs to be parsed into a CustomMeta
     * instance.
     * @param mediaType The type of input format that the inputString is
     * expected to contain.
     * @return Returns a filled in CustomMeta object; can throw
     * ODataParsingException that handles XML/JSON parsing exceptions when
     * parsing the inputString into a CustomMeta entity.
     * @throws ODataParsingException
     */
    public static CustomMetaValue parseEntity( final String inputString, ODataMediaType mediaType )
        throws ODataParsingException
    {
        // parse is inherited from EntityParser; the two overrides below hold the format-specific
        // logic.
        return new CustomMetaParser().parse( inputString, mediaType );
    }

    /**
     * Parses a given XML input string representing a CustomMeta into an in
     * memory CustomMeta. For each tag in the input string one of the fields is
     * set.
     * 
     * @param inputString
     *            Input string representing an XML/ATOM XML object.
     * @return The parsed object.
     * @throws ODataParsingException
     */
    @Override
    protected CustomMetaValue parseXML( final String inputString )
        throws ODataParsingException
    {
        // Extract the XML contents that describe the properties of an entity
        // object.
        final NodeList properties = extractXMLPropertyList( inputString );

        final CustomMetaValue customMeta = new CustomMetaValue();

        // Non-element children are skipped and unknown elements are ignored. A repeated element
        // overwrites the earlier value.
        for ( int i = 0; i < properties.getLength(); i++ )
        {
            final Node childI = properties.item(i);
            final String nodeName = childI.getNodeName();

            // Make sure that the current node represents a field of the
            // CustomMeta entity.
            if ( Node.ELEMENT_NODE == childI.getNodeType() )
            {
                // Match the current node with one of the CustomMeta properties.
                if( PUBLICATION_ID_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	customMeta.setPublicationId( parseInt(childI.getTextContent(), ODataEntryPropertyNames.PUBLICATION_ID.getName() ) );
                }
                else if( ITEM_ID_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	customMeta.setItemId( parseInt(childI.getTextContent(), ODataEntryPropertyNames.ITEM_ID.getName() ) );
                }else if( ID_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	customMeta.setCustomMetaValueId( parseInt(childI.getTextContent(), ODataEntryPropertyNames.ID.getName() ) );
                }
                else if( KEY_NAME_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	customMeta.setKeyName( parseString(childI) );
                }
                else if( ITEM_TYPE_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	customMeta.setItemType(  parseInt(childI.getTextContent(), ODataEntryPropertyNames.ITEM_TYPE.getName() ) );
                }
                else if( FLOAT_VALUE_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	// ATOM XML - <d:FloatValue m:null="true" /> 
		    		if ( StringUtils.isNotEmpty(childI.getTextContent()) )
		    		{
		    			// Empty text covers the m:null form shown above as well as an empty
		    			// element. In both cases the value and the key type are left untouched.
		    			customMeta.setFloatValue( parseFloat(childI.getTextContent(), ODataEntryPropertyNames.FLOAT_VALUE.getName()) );
		    			// The key type follows whichever value element carried content. If more
		    			// than one does, the last one in document order decides it.
		    			customMeta.setKeyType( MetadataType.FLOAT.getType() );
		    		}
                }
                else if( STRING_VALUE_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	// ATOM XML - <d:StringValue m:null="true" /> 
		    		if ( StringUtils.isNotEmpty(childI.getTextContent()) )
		    		{
		    			customMeta.setStringValue( parseString(childI) );
		    			customMeta.setKeyType( MetadataType.STRING.getType() );
		    		}
                }
                else if( DATE_VALUE_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	// ATOM XML - <d:DateValue m:null="true" /> 
		    		if ( StringUtils.isNotEmpty(childI.getTextContent()) )
		    		{
		    			customMeta.setDateValue( parseXMLDate(childI) );
		    			customMeta.setKeyType( MetadataType.DATE.getType() );
		    		}
                }
            }
        }
        log.debug("Parsed {} from input string.", customMeta);
        return customMeta;
    }

    /**
     * Parses the JSON representation of a CustomMeta.
     * 
     * @param inputString
     *            Input string representing a JSON object.
     * @return The parsed object.
     * @throws ODataParsingException
     */
    @Override
    protected CustomMetaValue parseJSON( final String inputString )
        throws ODataParsingException
    {
        // Extraction is outside the try block, so its failures propagate as ODataParsingException
        // without rewrapping.
        final JSONObject jsonObject = extractJSONProperties( inputString );
        try
        {
            final CustomMetaValue customMeta = new CustomMetaValue();
            // These five fields are mandatory in JSON: a missing key or wrong type throws
            // JSONException, which is wrapped below. In XML the same fields are optional.
            customMeta.setPublicationId(jsonObject.getInt( ODataEntryPropertyNames.PUBLICATION_ID.getName() ));
            customMeta.setItemId(jsonObject.getInt( ODataEntryPropertyNames.ITEM_ID.getName() ));
            customMeta.setCustomMetaValueId(jsonObject.getInt( ODataEntryPropertyNames.ID.getName() ));
            customMeta.setKeyName(jsonObject.getString( ODataEntryPropertyNames.KEY_NAME.getName() ));
            customMeta.setItemType(jsonObject.getInt( ODataEntryPropertyNames.ITEM_TYPE.getName() ));
   
        	// An absent key and an explicit null are both treated as no value, leaving the field
        	// and key type unset.
        	if ( !jsonObject.isNull(ODataEntryPropertyNames.FLOAT_VALUE.getName()) )
	        {
        		// The JSON number is read as a double and narrowed to float, so precision can be
        		// lost; for example, 16777217 becomes 16777216.0.
        		customMeta.setFloatValue((float)jsonObject.getDouble( ODataEntryPropertyNames.FLOAT_VALUE.getName() ));
        		customMeta.setKeyType( MetadataType.FLOAT.getType() );
	        }
        	if ( !jsonObject.isNull(ODataEntryPropertyNames.STRING_VALUE.getName()) )
	        {
        		customMeta.setStringValue(jsonObject.getString( ODataEntryPropertyNames.STRING_VALUE.getName() ));
        		customMeta.setKeyType( MetadataType.STRING.getType() );
	        }
        	// The date check runs after float and string, so if several values are present the key
        	// type ends up DATE; with only a string present it is STRING.
        	if ( !jsonObject.isNull(ODataEntryPropertyNames.DATE_VALUE.getName()) )
	        {
        		customMeta.setDateValue(parseJSONDate(jsonObject.getString( ODataEntryPropertyNames.DATE_VALUE.getName() )));
        		customMeta.setKeyType( MetadataType.DATE.getType() );
	        }
           
            log.debug("Parsed {} from input string.", customMeta);
            return customMeta;
        }
        catch ( final JSONException e )
        {
            log.debug("Could not find/parse one of the custom meta fields from the json input string.");
            throw new ODataParsingException("Could not find/parse one of the BinaryMeta fields from the json input string.", e );
        }
    }

}
