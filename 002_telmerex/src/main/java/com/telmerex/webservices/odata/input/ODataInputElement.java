package com.telmerex.webservices.odata.input;

import com.telmerex.util.TelmerexReflectionException;
import com.telmerex.webservices.QueryException;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * ODataInputElement is a POJO object that list and contains the information about a request to a resolver.
 * This can be entities coming from a request Uri and contain both their types and their identifiers
 * or information identified from the request Uri.
 * 
 */
public class ODataInputElement
{

    /**
     * Given Identifier for the default ID key (Id).
     */
    public static final String DEFAULT_ID = "Id";

    /**
     * Given Identifier for the default Publication ID key (PublicationId).
     */
    public static final String PUBLICATION_ID = "PublicationId";

    /** Splits the identifier part into its comma separated pairs. */
    private static final Pattern PAIR_SPLITTER = Pattern.compile( "," );

    /** The entities used as input structure. */
    private ODataInputElementType type;

    /** The entity identifiers used as input value for a certain entity. */
    private Map<String, String> identifiers = new HashMap<String, String>();

    /** Reference to the possible entity this was regarding presently. */
    private ODataInputElement chainedElement;

    /** Useful variable to say whether this element is to be presented in the request. */
    private boolean isSelectedElement;

    /** The resolver class that accepts to act on this object. */
    private ResolverBase resolver;

    /**
     * Create an input element.
     * 
     * @param root
     *            - the Telmerex API type used
     * @param identifier
     *            - the identifier value to resolve by
     * @throws QueryException
     */
    public ODataInputElement( ODataInputElementType root, String identifier )
            throws QueryException
    {
        super();
        this.type = root;

        // We also have properties!
        if ( root == ODataInputElementType.ODATA_PROPERTY )
        {
            // Properties keep their raw name under DEFAULT_ID, unparsed, and get no resolver, so
            // getResolver() returns null for them.
            identifiers.put( DEFAULT_ID, identifier );
        }
        else
        {
            // Identifiers are filled before the resolver is built, because the resolver receives
            // this element while being constructed.
            parseIdentifier( identifier );

            try
            {
                // Create the resolver.
                this.resolver = root.getResolver( this );
            }
            catch ( TelmerexReflectionException e )
            {
                throw new QueryException( "Resulted in an unresolvable type.", e );
            }
        }
    }

    /**
     * Attempts to parse the Telmerex API identifier for this object.
     * Will ignore null entries and leave with that as default.
     * 
     * @param identifier
     *            - given ID.
     * @throws QueryException
     */
    private void parseIdentifier( String identifier )
            throws QueryException
    {
        // Ignore empties and nulls.
        if ( identifier != null && identifier.length() > 2 )
        {

            // Remove brackets
            String strippedIdentifier = identifier.substring( 1, identifier.length() - 1 );

            // Split into args.
            String[] pairs = PAIR_SPLITTER.split( strippedIdentifier );

            // Check how many pairs.
            boolean multipleIdentifiers = pairs.length > 1;

            // Iterate over them.
            for ( String pair : pairs )
            {
                // First and last characters are dropped without checking that they are brackets.
                // "(5)" gives {Id=5}, and "(Id=5,PublicationId=3)" gives {Id=5, PublicationId=3}.
                // A repeated key keeps its last value. Null, "" and "()" leave the map empty.
                String key;
                String value;

                // First check if they have an equals sign, if so we can split it up.
                int idx = pair.indexOf( "=" );

                // Splits at the first "=" only, so the value may itself contain "=".
                if ( idx != -1 )
                {
                    // This is a named identifier.
                    key = pair.substring( 0, idx );
                    value = pair.substring( idx + 1, pair.length() );
                }
                else
                {
                    // Ensure only one is passed, otherwise it should be named.
                    if ( multipleIdentifiers )
                    {
                        // An unnamed value is accepted only when it is the sole pair;
                        // "(5,PublicationId=3)" is rejected.
                        throw new QueryException(
                                "Identifier not specific enough, this is needed when using multiple identifiers." );
                    }

                    key = DEFAULT_ID;
                    value = pair;
                }

                // Insert into the appropriate area.
                identifiers.put( key, value );
            }
        }

    }

    /**
     * Returns the entity type of this object.
     * 
     * @return ODataInputElementType - the entity type
     */
    public ODataInputElementType getType()
    {
        return type;
    }

    /**
     * Returns the resolver related to this ODATA Input element.
     * 
     * @return ResolverBase
     */
    public ResolverBase getResolver()
    {
        return this.resolver;
    }

    /**
     * Returns the set of keys that this object has.
     * 
     * @return Set<String>
     */
    public Set<String> getIdentifierKeys()
    {
        // This is the map's live key view, not a copy; removing a key here removes that
        // identifier.
        return identifiers.keySet();
    }

    /**
     * Returns the value for the given identifier at the key given.
     * 
     * @param key
     * @return String - The value of that key
     */
    public String getIdentifier( String key )
    {
        return identifiers.get( key );
    }

    /**
     * Returns the chained element, null if not present.
     * 
     * @return ODataInputElement
     */
    public ODataInputElement getChainedElement()
    {
        return chainedElement;
    }

    /**
     * True if this object is identifying a collection or an entry point to the collection (query parameters at the
     * end).
     * 
     * @return boolean
     */
    public boolean isCollection()
    {
        // True whenever nothing was parsed, so a null, "" or "()" identifier all mark a
        // collection, whatever the type says.
        return identifiers.isEmpty();
    }

    public boolean isSelectedElement()
    {
        return isSelectedElement;
    }

    /**
     * Set whether or not this object should be selected.
     * 
     * @param isSelectedElement
     *            - whether this object should be selected.
     */
    public void setSelectedElement( boolean isSelectedElement )
    {
        this.isSelectedElement = isSelectedElement;
    }

    /**
     * Set a possible Chained Element to this object.
     * 
     * @param chainedElement
     */
    public void setChainedElement( ODataInputElement chainedElement )
    {
        this.chainedElement = chainedElement;
    }

    @Override
    public String toString()
    {
        // Prints the chained element recursively, so the whole chain back to the first segment
        // appears.
        return String.format( "ODataInputElement{type=%s, identifiers(%s), chained=%s}", type, identifiers, chainedElement );
    }

}
