package com.telmerex.webservices.odata.input;

import com.telmerex.webservices.QueryException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulation object for collecting the parts of the URI that get parsed by the ODataInput element. This is used to
 * organize the calls being made to the ODataInput so the resolving of these requests is correct and understandable.
 * This object is responsible for the ODataInputElement.
 * 
 */
public class ODataInputParser
{

    private static final Logger LOG = LoggerFactory.getLogger( ODataInputParser.class );

    /** Splitter that will be used to split the URI, identifying relation on the way. */
    private static final Pattern SPLIT_PATTERN = Pattern.compile( "/" );

    /** Pattern to identify Entity types and their identifiers. */
    private static final Pattern ENTITY_PATTERN = Pattern.compile( "(\\w+)(\\(.*\\))?" );

    /**
     * The Value operator, any property that would be required outside the selector would fall under this token.
     */
    private static final String VALUE_OPERATOR = "value";

    /**
     * Triggers the process of creating the ODataInput element.
     * 
     * @param queryString
     * @return ODataInputElement
     */
    public static ODataInputElement parse( String queryString ) throws QueryException
    {
        LOG.trace( "Parsing following queryString: " + queryString );

        /*
         * Keeps track of collection nesting.
         */
        ODataInputElement lastElement = null;

        /*
         * Split between every forward slash, after which a known keyword is searched.
         */
        for ( String part : SPLIT_PATTERN.split( queryString ) )
        {
            // Skips blank segments. split keeps a leading empty string and any between double
            // slashes, so "/Pages(5)//Title" yields only Pages(5) and Title.
            if ( part.trim().length() > 0 )
            {
                lastElement = checkEntityInput( part, lastElement );
            }
        }

        // Only the last element is returned; earlier ones are reached through getChainedElement().
        // The result is null when the query has no non-blank segment.
        return lastElement;
    }

    /**
     * Look at whatever entity the Path element had and try to translate it.
     * 
     * @param pathElement
     * @param lastElement
     *            - The previous element considered that may or may not be of relation to the present symbol.
     * @return ODataInputElement
     * @throws QueryException
     */
    private static ODataInputElement checkEntityInput( String pathElement, ODataInputElement lastElement )
            throws QueryException
    {
        Matcher matcher = ENTITY_PATTERN.matcher( pathElement );

        // find() rather than matches(), so leading non-word characters are skipped and text after
        // the last ")" is ignored. "$value" matches as "value", and "Pages(5)" gives group 1
        // "Pages" and group 2 "(5)".
        if ( matcher.find() )
        {

            /*
             * This is the symbol we should look for.
             */
            ODataInputElementType elementType = ODataInputElementType.getType( matcher.group( 1 ) );
            String identifier;

            /*
             * See if it is a property or an entity.
             */
            if ( elementType == ODataInputElementType.ODATA_PROPERTY )
            {
                // A property keeps its bare name as identifier, so any bracketed text after it is
                // dropped.
                identifier = matcher.group( 1 );

                // A property cannot be the first segment; it needs a resource to belong to.
                if ( lastElement == null )
                {
                    throw new QueryException( "Property '" + identifier
                            + "' cannot be requested, there was no resource selected" );
                }
            }
            else
            {
                // Group 2 is null when no brackets follow, which gives an element with no
                // identifiers, i.e. a collection.
                identifier = matcher.group( 2 );
            }

            /*
             * Create the new input element.
             */
            ODataInputElement element = new ODataInputElement( elementType, identifier );

            // Chaining happens after construction, so the resolver is built before this element
            // has a chained element.
            checkInputSequence( lastElement, element );

            return element;
        }
        else
        {
            throw new QueryException( pathElement + " does not conform to the specifications." );
        }
    }

    private static void checkInputSequence( ODataInputElement lastElement, ODataInputElement currentElement )
            throws QueryException
    {
        if ( lastElement != null )
        {
            ODataInputElementType previousType = lastElement.getType();
            String propertyName = currentElement.getIdentifier( ODataInputElement.DEFAULT_ID );

            // After an entity any segment chains. After a property only one whose Id equals
            // "value", ignoring case, is allowed, e.g. "Pages(5)/Title/$value"; any other segment
            // is rejected.
            if ( !ODataInputElementType.ODATA_PROPERTY.equals( previousType ) )
            {
                currentElement.setChainedElement( lastElement );
            }
            else if ( ODataInputElementType.ODATA_PROPERTY.equals( previousType ) )
            {
                if ( VALUE_OPERATOR.equalsIgnoreCase( propertyName ) )
                {
                    currentElement.setChainedElement( lastElement );
                }
                else
                {
                    throw new QueryException( "Property '"
                            + propertyName
                            + "' can only be part of the select clause and cannot be nested" );
                }
            }
        }
    }

}
