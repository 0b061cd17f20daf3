/*
 * Turns an XML/ATOM or JSON entry into an ItemMeta subtype by filling the fields that all such
 * entities share. A subclass supplies the empty instance through createSpecificObject and handles
 * everything else through parseSpecificFieldsXML or parseSpecificFieldsJSON. The XML path walks
 * the property elements and matches each element name against a fixed chain of tag patterns,
 * sending any name that no pattern matches to the subclass. The JSON path reads the common keys,
 * calls the subclass hook last, and turns any JSONException into an ODataParsingException.
 */
package com.telmerex.webservices.odata.entityparsers;

import com.telmerex.storage.ItemMeta;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.validation.EntityParser;

import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class that contains parsing logic for the common fields of
 * ItemMeta objects.
 * 
 */
abstract class ItemMetaParser<T extends ItemMeta>
    extends EntityParser<T>
{

	/**
	 * Built from ItemMetaParser.class rather than getClass(), so messages from every subclass are
	 * logged under this base class name.
	 */
	private final Logger log = LoggerFactory.getLogger(ItemMetaParser.class);
	
	/**
	 * Each tag pattern allows one optional namespace prefix made of word characters and a colon,
	 * then the exact property name, and is used with matches(), so both the prefixed and the bare
	 * name match but any extra leading or trailing characters do not.
	 */
	private static final Pattern ITEM_ID_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.ITEM_ID.getName());

	private static final Pattern PUBLICATION_ID_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.PUBLICATION_ID.getName());
	
	private static final Pattern TITLE_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.TITLE.getName());
	
	private static final Pattern MINOR_VERSION_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.MINOR_VERSION.getName());
	
	private static final Pattern MAJOR_VERSION_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.MAJOR_VERSION.getName());
	
	private static final Pattern OWNING_PUBLICATION_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.OWNING_PUBLICATION.getName());

	private static final Pattern CREATION_DATE_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.CREATION_DATE.getName());
	
	private static final Pattern INITIAL_PUBLISH_DATE_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.INITIAL_PUBLISH_DATE.getName());
	
	private static final Pattern LAST_PUBLISH_DATE_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.LAST_PUBLISH_DATE.getName());
	
	private static final Pattern AUTHOR_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.AUTHOR.getName());

	private static final Pattern MODIFICATION_DATE_TAG_PATTERN = Pattern.compile("(\\w+:)?" + ODataEntryPropertyNames.MODIFICATION_DATE.getName());
	
    /**
     * Protected so that only subclasses, which must supply the abstract hooks, can create a
     * parser.
     */
    protected ItemMetaParser()
    {
        // Hide constructor
    }

    /**
     * Fields whose tags are absent keep whatever createSpecificObject set; a tag that appears
     * twice is applied twice, so the later value wins.
     */
    @Override
    protected T parseXML( final String inputString )
        throws ODataParsingException
    {
        // Extract the XML contents that describe the properties of an entity
        // object.
        final NodeList properties = extractXMLPropertyList( inputString );

        // A new instance per call means the parser keeps no entity state between calls.
        final T itemMeta = createSpecificObject();

        for ( int i = 0; i < properties.getLength(); i++ )
        {
            // Text, comment and other non-element children fail the node type check below and are
            // skipped, so whitespace between tags has no effect.
            final Node childI = properties.item( i );
            final String nodeName = childI.getNodeName();

            // Make sure that the current node represents a field of the
            // ItemMeta entity.
            if ( Node.ELEMENT_NODE == childI.getNodeType() )
            {
            	// Match the current node with one of the ItemMeta properties.
                if( ITEM_ID_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	// Integer fields go through the inherited parseInt, which receives the
                	// property name for its error message, so bad digits end the whole parse with
                	// an ODataParsingException.
                	itemMeta.setItemId( parseInt(childI.getTextContent(), ODataEntryPropertyNames.ITEM_ID.getName() ) );
                }
                else if( PUBLICATION_ID_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	itemMeta.setPublicationId( parseInt(childI.getTextContent(), ODataEntryPropertyNames.PUBLICATION_ID.getName() ) );
                }
                else if( TITLE_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	// Uses the raw text content instead of parseString, so an empty Title element
                	// sets an empty string rather than leaving the title unset.
                	itemMeta.setTitle( childI.getTextContent() );
                }
                else if( MINOR_VERSION_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	itemMeta.setMinorVersion( parseInt(childI.getTextContent(), ODataEntryPropertyNames.MINOR_VERSION.getName() ) );
                }
                else if( MAJOR_VERSION_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	itemMeta.setMajorVersion( parseInt(childI.getTextContent(), ODataEntryPropertyNames.MAJOR_VERSION.getName() ) );
                }
                else if( OWNING_PUBLICATION_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	itemMeta.setOwningPublication( parseInt(childI.getTextContent(), ODataEntryPropertyNames.OWNING_PUBLICATION.getName() ) );
                }
                else if( CREATION_DATE_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	// Date elements are converted by the inherited parseXMLDate, which takes the
                	// node itself rather than its text.
                	itemMeta.setCreationDate(  parseXMLDate(childI) );
                }
                else if( INITIAL_PUBLISH_DATE_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	itemMeta.setInitialPublishDate( parseXMLDate(childI) );
                }
                else if( LAST_PUBLISH_DATE_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	itemMeta.setLastPublishDate(parseXMLDate(childI) );
                }
                else if( AUTHOR_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	// The Author property is stored in the trustee field.
                	itemMeta.setTrustee( childI.getTextContent());
                }
                else if( MODIFICATION_DATE_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                	itemMeta.setModificationDate( parseXMLDate(childI) );
                }
                else
                {
                    // Reached for every element that matches no common pattern, including unknown
                    // names, so the subclass decides whether to set a field or ignore the node.
                    parseSpecificFieldsXML( itemMeta, childI );
                }

            }
        }
        
        log.debug("Parsed {} from input string.", itemMeta);
        return itemMeta;
    }

    @Override
    protected T parseJSON( final String inputString )
        throws ODataParsingException
    {
        // Extraction runs outside the try, so its ODataParsingException reaches the caller
        // directly and is not rewrapped below.
        final JSONObject jsonObject = extractJSONProperties( inputString );

        try
        {
            final T itemMeta = createSpecificObject();
            // ItemId, PublicationId, MinorVersion, MajorVersion and OwningPublication are required
            // here: getInt throws JSONException when a key is missing or not numeric, which the
            // catch below turns into an ODataParsingException.
            itemMeta.setItemId(jsonObject.getInt( ODataEntryPropertyNames.ITEM_ID.getName() ));
            itemMeta.setPublicationId(jsonObject.getInt( ODataEntryPropertyNames.PUBLICATION_ID.getName() ));
            
            // isNull is true both for a missing key and for an explicit JSON null, so in either
            // case the optional field is left unset.
            if ( ! jsonObject.isNull(ODataEntryPropertyNames.TITLE.getName()) )
            {
            	itemMeta.setTitle(jsonObject.getString( ODataEntryPropertyNames.TITLE.getName() ));
            }
            itemMeta.setMinorVersion(jsonObject.getInt( ODataEntryPropertyNames.MINOR_VERSION.getName() ));
            itemMeta.setMajorVersion(jsonObject.getInt( ODataEntryPropertyNames.MAJOR_VERSION.getName() ));
            itemMeta.setOwningPublication(jsonObject.getInt( ODataEntryPropertyNames.OWNING_PUBLICATION.getName() ));
            
        	if ( ! jsonObject.isNull(ODataEntryPropertyNames.CREATION_DATE.getName()) )
	        {
	        	// Dates arrive as JSON strings and are converted by the inherited parseJSONDate.
	        	itemMeta.setCreationDate(parseJSONDate(jsonObject.getString( ODataEntryPropertyNames.CREATION_DATE.getName() )));
	        }
	        if ( ! jsonObject.isNull(ODataEntryPropertyNames.INITIAL_PUBLISH_DATE.getName()) )
	        {
	        	itemMeta.setInitialPublishDate(parseJSONDate(jsonObject.getString( ODataEntryPropertyNames.INITIAL_PUBLISH_DATE.getName() )));
	        }
        	if ( ! jsonObject.isNull(ODataEntryPropertyNames.LAST_PUBLISH_DATE.getName()) )
	        {
	            itemMeta.setLastPublishDate(parseJSONDate(jsonObject.getString( ODataEntryPropertyNames.LAST_PUBLISH_DATE.getName() )));
	        }

        	if ( ! jsonObject.isNull(ODataEntryPropertyNames.AUTHOR.getName()) )
	        {
	        	itemMeta.setTrustee(jsonObject.getString( ODataEntryPropertyNames.AUTHOR.getName() ));
	        }
	        if ( ! jsonObject.isNull(ODataEntryPropertyNames.MODIFICATION_DATE.getName()) )
	        {
	        	itemMeta.setModificationDate(parseJSONDate(jsonObject.getString( ODataEntryPropertyNames.MODIFICATION_DATE.getName() )));
	        }

            // The subclass hook runs only after all common fields are set, so it can read them or
            // overwrite them, and any JSONException it throws is wrapped by the same catch.
            parseSpecificFieldsJSON( itemMeta, jsonObject );
            log.debug("Parsed {} from input string.", itemMeta);
            return itemMeta;
        }
        catch ( final JSONException e )
        {
            log.debug("Could not find/parse one of the item meta fields from the json input string.");
            // The original JSONException is passed on as the cause, so the failing key stays
            // visible in the stack trace.
            throw new ODataParsingException("Could not find/parse one of the PageMeta fields from the json input string.", e );
        }
    }

    /**
     * Abstract method to be implemented by the derived class. This should
     * return an instance of the derived class.
     * 
     * @return Instance of the derived class.
     */
    protected abstract T createSpecificObject();

    /**
     * Abstract method to be implemented by the derived class. This method must
     * parse fields from the given XML node and set them on the given
     * ItemMeta object.
     * 
     * @param itemMeta
     *            The ItemMeta/derived object on which the parser sets
     *            the specific field.
     * @param node
     *            The XML node from which the field is parsed.
     * @throws ODataParsingException
     */
    protected abstract void parseSpecificFieldsXML( final T itemMeta, final Node node )
        throws ODataParsingException;

    /**
     * Abstract method to be implemented by the derived class. This method must
     * set/extract any specific fields of the derived object.
     * 
     * @param itemMeta
     *            The ItemMeta/derived object on which the parser sets
     *            the specific field.
     * @param jsonObject
     *            The JSON object instance from which the specific fields should
     *            be extracted.
     * @throws JSONException
     */
    protected abstract void parseSpecificFieldsJSON( final T itemMeta, final JSONObject jsonObject )
        throws JSONException;
}
