package com.telmerex.webservices.odata.entityparsers;

import com.telmerex.storage.ComponentPresentation;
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
 * <b>Description: </b> Helper class used to parse a string into a
 * ComponentPresentation entity using the appropriate parser depending on the
 * media type.
 */
public class ComponentPresentationParser
{

    /**
     * Each tag pattern accepts the bare property name, or the name behind one namespace prefix of
     * word characters such as "d:". matches() requires the whole node name to fit, so longer names
     * that only contain the property name are not picked up.
     */
    private static final Pattern PUBLICATION_ID_TAG_PATTERN = Pattern.compile( "(\\w+:)?" + ODataEntryPropertyNames.PUBLICATION_ID.getName() );

    private static final Pattern COMPONENT_ID_TAG_PATTERN = Pattern.compile( "(\\w+:)?" + ODataEntryPropertyNames.COMPONENT_ID.getName() );

    private static final Pattern TEMPLATE_ID_TAG_PATTERN = Pattern.compile( "(\\w+:)?" + ODataEntryPropertyNames.TEMPLATE_ID.getName() );

    private static final Pattern CONTENT_TAG_PATTERN = Pattern.compile( "(\\w+:)?" + ODataEntryPropertyNames.PRESENTATION_CONTENT.getName() );

    private static final Pattern OUTPUT_FORMAT_TAG_PATTERN = Pattern.compile( "(\\w+:)?" + ODataEntryPropertyNames.OUTPUT_FORMAT.getName() );

    /**
     * This class does not extend EntityParser, so it reaches the protected helpers through this
     * subclass. Each parser instance gets its own exposer.
     */
    private ExposerCPParser exposer = new ExposerCPParser();

    private final Logger log = LoggerFactory.getLogger( ComponentPresentationParser.class );

    private ComponentPresentationParser()
    {
        // Hide constructor
    }

    /**
     * Parses the inputString into a ComponentPresentation using the parser
     * corresponding to the mediaType.
     * 
     * @param inputString
     *            Input string that needs to be parsed into a
     *            ComponentPresentation instance.
     * @param mediaType
     *            The type of input format that the inputString is expected to
     *            contain.
     * @return Returns the filled in ComponentPresentation together with its
     *         output format; can throw ODataParsingException that handles
     *         XML/JSON parsing exceptions when parsing the inputString into a
     *         ComponentPresentation entity.
     * @throws ODataParsingException
     */
    public static ComponentPresentationCompound parseEntity( final String inputString, ODataMediaType mediaType )
        throws ODataParsingException
    {
        // A fresh instance is created per call, so no parser state is shared between calls.
        return new ComponentPresentationParser().parse( inputString, mediaType );
    }

    /**
     * Parses and creates an in memory filled object instance based on the input
     * string and the media type.
     * 
     * @param inputString
     *            Input string that needs to be parsed into a
     *            ComponentPresentation instance.
     * @param mediaType
     *            The type of input format that the inputString is expected to
     *            contain.
     * @return Returns the filled in ComponentPresentation together with its
     *         output format; can throw ODataParsingException that handles
     *         XML/JSON parsing exceptions when parsing the inputString into a
     *         ComponentPresentation entity.
     * @throws ODataParsingException
     */
    private final ComponentPresentationCompound parse( final String inputString, ODataMediaType mediaType )
        throws ODataParsingException
    {
        log.debug( "Parsing input string={} with mediaType={}.", inputString, mediaType );

        // Only APPLICATION_JSON takes the JSON path. The comparison is by identity, so every other
        // value, including null, falls through to XML.
        if ( mediaType == ODataMediaType.APPLICATION_JSON )
        {
            return parseJSON( inputString );
        }
        // Any other media type is parsed as XML
        return parseXML( inputString );
    }

    /**
     * Parses a given XML input string representing a ComponentPresentation into
     * an in memory ComponentPresentation. For each tag in the input string one
     * of the fields is set.
     * 
     * @param inputString
     *            Input string representing an XML/ATOM XML object.
     * @return The parsed object.
     * @throws ODataParsingException
     */
    protected ComponentPresentationCompound parseXML( final String inputString )
        throws ODataParsingException
    {
        // Extract the XML contents that describe the properties of an entity
        // object.
        final NodeList properties = exposer.exposedExtractXMLPropertyList( inputString );

        final ComponentPresentation cp = new ComponentPresentation();

        // Stays null when the input carries no output format element.
        String outputFormat = null;

        // Non-element children such as whitespace text are skipped and unrecognised elements are
        // ignored. If an element repeats, the last occurrence wins.
        for ( int i = 0; i < properties.getLength(); i++ )
        {
            final Node childI = properties.item( i );
            final String nodeName = childI.getNodeName();

            // Make sure that the current node represents a field of the
            // ComponentPresentation entity.
            if ( Node.ELEMENT_NODE == childI.getNodeType() )
            {
                // Match the current node with one of the ComponentPresentation
                // properties.
                if ( PUBLICATION_ID_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                    // The field name is passed along so a parse failure can name the offending
                    // property.
                    final int publicationId = exposer.exposedParseInt( childI.getTextContent(), ODataEntryPropertyNames.PUBLICATION_ID.getName() );
                    cp.setPublicationId( publicationId );
                }
                else if ( COMPONENT_ID_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                    final int componentId = exposer.exposedParseInt( childI.getTextContent(), ODataEntryPropertyNames.COMPONENT_ID.getName() );
                    cp.setComponentId( componentId );
                }
                else if ( TEMPLATE_ID_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                    final int templateId = exposer.exposedParseInt( childI.getTextContent(), ODataEntryPropertyNames.TEMPLATE_ID.getName() );
                    cp.setTemplateId( templateId );
                }
                else if ( CONTENT_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                    // Content and output format go through the node-based parseString, while the
                    // ids are parsed from the element's text content.
                    cp.setContent( exposer.exposedParseString( childI ) );
                }
                else if ( OUTPUT_FORMAT_TAG_PATTERN.matcher( nodeName ).matches() )
                {
                    outputFormat = exposer.exposedParseString( childI );
                }

            }
        }
        log.debug( "Parsed {} from input string.", cp );
        return new ComponentPresentationCompound( cp, outputFormat );
    }

    /**
     * Parses the JSON representation of a ComponentPresentation.
     * 
     * @param inputString
     *            Input string representing a JSON object.
     * @return The parsed object.
     * @throws ODataParsingException
     */
    protected ComponentPresentationCompound parseJSON( final String inputString )
        throws ODataParsingException
    {
        // Extraction stays outside the try block, so its ODataParsingException propagates
        // unchanged. Only JSONException from reading fields is wrapped below.
        final JSONObject jsonObject = exposer.exposedExtractJSONProperties( inputString );
        try
        {
            final ComponentPresentation cp = new ComponentPresentation();
            // In JSON the three ids are mandatory: a missing or non-numeric value makes getInt
            // throw JSONException. The XML path instead leaves an absent id unset.
            final int publicationId = jsonObject.getInt( ODataEntryPropertyNames.PUBLICATION_ID.getName() );
            final int componentId = jsonObject.getInt( ODataEntryPropertyNames.COMPONENT_ID.getName() );
            final int templateId = jsonObject.getInt( ODataEntryPropertyNames.TEMPLATE_ID.getName() );

            cp.setPublicationId( publicationId );
            cp.setComponentId( componentId );
            cp.setTemplateId( templateId );

            // isNull is true both for an absent key and for an explicit JSON null, so content
            // stays unset in either case.
            if ( !jsonObject.isNull( ODataEntryPropertyNames.PRESENTATION_CONTENT.getName() ) )
            {
                cp.setContent( jsonObject.getString( ODataEntryPropertyNames.PRESENTATION_CONTENT.getName() ) );
            }
            String outputFormat;
            // Same rule as for content: an absent or null output format yields null in the
            // compound.
            if ( !jsonObject.isNull( ODataEntryPropertyNames.OUTPUT_FORMAT.getName() ) )
            {
                outputFormat = jsonObject.getString( ODataEntryPropertyNames.OUTPUT_FORMAT.getName() );
            }
            else
            {
                outputFormat = null;
            }

            log.debug( "Parsed {} from input string.", cp );
            return new ComponentPresentationCompound( cp, outputFormat );
        }
        catch ( final JSONException e )
        {
            log.debug( "Could not find/parse one of the component presentation fields from the json input string." );

            // The JSONException is kept as the cause.
            throw new ODataParsingException( "Could not find/parse one of the component presentation fields from the json input string.", e );
        }
    }

    
    /**
     * This class just exposes the protected parsing methods of EntityParser,
     * so that they can be used by this parser.
     */
    private static class ExposerCPParser extends EntityParser<ComponentPresentation>
    {
        NodeList exposedExtractXMLPropertyList( String inputString )
            throws ODataParsingException
        {
            return super.extractXMLPropertyList( inputString );
        }
        
        JSONObject exposedExtractJSONProperties( String inputString )
            throws ODataParsingException
        {
            return super.extractJSONProperties( inputString );
        }

        int exposedParseInt( final String intString, final String errorFieldMessage )
            throws ODataParsingException
        {
            return super.parseInt( intString, errorFieldMessage );
        }

        String exposedParseString( final Node node )
        {
            return super.parseString( node );
        }

        /**
         * These overrides only satisfy the abstract contract of EntityParser and always throw. The
         * outer class's parseJSON and parseXML are separate methods, not overrides, so parsing
         * must never be routed through the exposer.
         */
        @Override
        protected ComponentPresentation parseJSON( String inputString )
            throws ODataParsingException
        {
            throw new ODataParsingException("This parser only exposing methods!!!");
        }

        @Override
        protected ComponentPresentation parseXML( String inputString )
            throws ODataParsingException
        {
            throw new ODataParsingException("This parser only exposing methods!!!");
        }
        
        
    }
}
