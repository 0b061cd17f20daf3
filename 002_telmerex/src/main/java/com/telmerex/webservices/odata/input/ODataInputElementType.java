/*
 * Defines the fixed set of OData path tokens, each pairing a name with a resolver class, a
 * collection flag and a functional name, and keeps them in a registry list that lookups scan in
 * order. ODataInputParser matches the word part of each URI path segment against this registry
 * through getType, and any unknown word falls back to ODATA_PROPERTY. ODataInputElement then calls
 * getResolver on the chosen type to get a resolver built reflectively around itself. Static
 * initialization order matters: the constants are created first, then the static block builds the
 * list and registers them, and later public registerType calls append to that same list.
 */
package com.telmerex.webservices.odata.input;

import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;
import com.telmerex.webservices.odata.input.resolver.BinariesResolver;
import com.telmerex.webservices.odata.input.resolver.BinaryResolver;
import com.telmerex.webservices.odata.input.resolver.BinaryVariantsResolver;
import com.telmerex.webservices.odata.input.resolver.ChildrenResolver;
import com.telmerex.webservices.odata.input.resolver.ComponentPresentationsResolver;
import com.telmerex.webservices.odata.input.resolver.ComponentResolver;
import com.telmerex.webservices.odata.input.resolver.ComponentsResolver;
import com.telmerex.webservices.odata.input.resolver.CustomMetasResolver;
import com.telmerex.webservices.odata.input.resolver.KeywordResolver;
import com.telmerex.webservices.odata.input.resolver.KeywordsResolver;
import com.telmerex.webservices.odata.input.resolver.PageContentResolver;
import com.telmerex.webservices.odata.input.resolver.PageContentsResolver;
import com.telmerex.webservices.odata.input.resolver.PageResolver;
import com.telmerex.webservices.odata.input.resolver.PagesResolver;
import com.telmerex.webservices.odata.input.resolver.ParentResolver;
import com.telmerex.webservices.odata.input.resolver.PublicationsResolver;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.input.resolver.SchemaResolver;
import com.telmerex.webservices.odata.input.resolver.SchemasResolver;
import com.telmerex.webservices.odata.input.resolver.StructureGroupResolver;
import com.telmerex.webservices.odata.input.resolver.StructureGroupsResolver;
import com.telmerex.webservices.odata.input.resolver.TemplateResolver;
import com.telmerex.webservices.odata.input.resolver.TemplatesResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of possible Entity types.
 * 
 */
public class ODataInputElementType
{

    /**
     * Every constant below copies this value into its functionalName when the class initializes,
     * so all of them report "CORE_FUNCTIONAL_NAME". The field is not final, so it can be
     * reassigned elsewhere, but that only affects types created afterwards through the public
     * registerType, not these constants.
     */
    public static String FUNCTIONAL_NAME = "CORE_FUNCTIONAL_NAME";

    /**
     * The name given here is the exact, case-sensitive token that getType compares with the word
     * before any parenthesised identifier, so a segment "Binaries(Id=5)" selects this type. Of the
     * 23 constants, 12 are marked as collections.
     */
    public static final ODataInputElementType BINARIES = new ODataInputElementType( "Binaries", BinariesResolver.class,
                                                                                    true,
                                                                                    ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType BINARY = new ODataInputElementType( "Binary", BinaryResolver.class,
                                                                                 false,
                                                                                 ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType BINARYVARIANTS = new ODataInputElementType( "BinaryVariants",
                                                                                         BinaryVariantsResolver.class,
                                                                                         true,
                                                                                         ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType COMPONENTPRESENTATIONS = new ODataInputElementType(
            "ComponentPresentations", ComponentPresentationsResolver.class, true,
            ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType COMPONENTS = new ODataInputElementType( "Components",
                                                                                     ComponentsResolver.class, true,
                                                                                     ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType COMPONENT = new ODataInputElementType( "Component",
                                                                                    ComponentResolver.class, false,
                                                                                    ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType CUSTOMMETAS = new ODataInputElementType( "CustomMetas",
                                                                                      CustomMetasResolver.class, true,
                                                                                      ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType PAGES = new ODataInputElementType( "Pages", PagesResolver.class, true,
                                                                                ODataInputElementType.FUNCTIONAL_NAME );

    /**
     * PAGE and PAGES differ only by the trailing letter; because getType compares whole names with
     * equals, "Page" never matches PAGES and "Pages" never matches PAGE.
     */
    public static final ODataInputElementType PAGE = new ODataInputElementType( "Page", PageResolver.class, false,
                                                                               ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType PAGECONTENTS = new ODataInputElementType( "PageContents",
                                                                                       PageContentsResolver.class,
                                                                                       true,
                                                                                       ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType PAGECONTENT = new ODataInputElementType( "PageContent",
                                                                                      PageContentResolver.class, false,
                                                                                      ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType PUBLICATIONS = new ODataInputElementType( "Publications",
                                                                                       PublicationsResolver.class,
                                                                                       true,
                                                                                       ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType SCHEMAS = new ODataInputElementType( "Schemas", SchemasResolver.class,
                                                                                  true,
                                                                                  ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType SCHEMA = new ODataInputElementType( "Schema", SchemaResolver.class, false,
                                                                                 ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType STRUCTUREGROUP = new ODataInputElementType( "StructureGroup",
                                                                                         StructureGroupResolver.class,
                                                                                         false,
                                                                                         ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType STRUCTUREGROUPS = new ODataInputElementType( "StructureGroups",
                                                                                          StructureGroupsResolver.class,
                                                                                          true,
                                                                                          ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType KEYWORD = new ODataInputElementType( "Keyword", KeywordResolver.class,
                                                                                  false,
                                                                                  ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType CHILDREN = new ODataInputElementType( "Children", ChildrenResolver.class,
                                                                                   false,
                                                                                   ODataInputElementType.FUNCTIONAL_NAME );

    /**
     * CHILDREN and PARENT have resolvers like the entity types, so a segment naming one of them
     * gets its own element, which ODataInputParser chains to the preceding non-property element.
     */
    public static final ODataInputElementType PARENT = new ODataInputElementType( "Parent", ParentResolver.class,
                                                                                 false,
                                                                                 ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType KEYWORDS = new ODataInputElementType( "Keywords", KeywordsResolver.class,
                                                                                   true,
                                                                                   ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType TEMPLATES = new ODataInputElementType( "Templates",
                                                                                    TemplatesResolver.class, true,
                                                                                    ODataInputElementType.FUNCTIONAL_NAME );

    public static final ODataInputElementType TEMPLATE = new ODataInputElementType( "Template",
                                                                                   TemplateResolver.class, false,
                                                                                   ODataInputElementType.FUNCTIONAL_NAME );

    /**
     * This is the only constant with no resolver class, so getResolver returns null for it, and
     * ODataInputElement's constructor skips the resolver lookup for it. It is also what getType
     * returns for any unrecognised name, which is how plain property names in the path are
     * represented.
     */
    public static final ODataInputElementType ODATA_PROPERTY = new ODataInputElementType( "ODATA_PROPERTY", null,
                                                                                         false,
                                                                                         ODataInputElementType.FUNCTIONAL_NAME );

    /**
     * A list of registered types.
     */
    private static List<ODataInputElementType> REGISTERED_TYPES;
    /**
     * This block must follow the constant declarations. Static initializers run in textual order,
     * so the constants already exist when they are registered here, and the list is created before
     * the first registerType call. A constant that called registerType in its own initializer
     * would hit a null list.
     */
    static
    {
        REGISTERED_TYPES = new ArrayList<ODataInputElementType>();

        // Registration order is the order getType scans in, so an earlier entry wins if two types
        // ever share a name.
        registerType( BINARIES );
        registerType( BINARY );
        registerType( BINARYVARIANTS );
        registerType( COMPONENTPRESENTATIONS );
        registerType( COMPONENTS );
        registerType( COMPONENT );
        registerType( CUSTOMMETAS );
        registerType( PAGES );
        registerType( PAGE );
        registerType( PAGECONTENTS );
        registerType( PAGECONTENT );
        registerType( PUBLICATIONS );
        registerType( SCHEMAS );
        registerType( SCHEMA );
        registerType( STRUCTUREGROUP );
        registerType( STRUCTUREGROUPS );
        registerType( KEYWORD );
        registerType( CHILDREN );
        registerType( PARENT );
        registerType( KEYWORDS );
        registerType( TEMPLATES );
        registerType( TEMPLATE );
        // ODATA_PROPERTY is registered as well, so a segment spelled exactly "ODATA_PROPERTY"
        // matches it directly instead of through the fallback, with the same result.
        registerType( ODATA_PROPERTY );
    }

    /**
     * The name of the object.
     */
    private String name;

    /**
     * The resolver class that accepts to act on this object.
     */
    private Class<? extends ResolverBase> resolverClass;

    /**
     * Whether or not the element is a collection of items.
     */
    private boolean collection;

    /**
     * The name by which this Type is regarded by the outside.
     */
    private String functionalName;

    /**
     * Create a type entry.
     * 
     * @param name
     *            - the name
     * @param resolverClass
     *            - the resolver class responsible for this type
     * @param isCollection
     *            - whether or not this type is a collection
     * @param functionalName
     *            - the functional name under which this is regarded
     */
    private ODataInputElementType( String name, Class<? extends ResolverBase> resolverClass, boolean isCollection,
            String functionalName )
    {
        // The constructor is private, so new types can only come from these constants or from the
        // public registerType, and none of the fields is changed after construction.
        this.name = name;
        this.resolverClass = resolverClass;
        this.collection = isCollection;
        this.functionalName = functionalName;
    }

    /**
     * @return the collection
     */
    public boolean isCollection()
    {
        // Set per constant and never derived. ODataInputElement.isCollection does not read this
        // flag; it reports whether that element's parsed identifier map is empty.
        return collection;
    }

    /**
     * Returns the Telmerex Token for this type.
     * 
     * @return String
     */
    public String getName()
    {
        // The token compared by getType, for example "StructureGroups" for STRUCTUREGROUPS.
        return this.name;
    }

    /**
     * Returns the Vocabulary defined name for this Type.
     * 
     * @return String
     */
    public String getFunctionalName()
    {
        // Returns whatever was passed at construction, which for every built-in constant is the
        // value FUNCTIONAL_NAME held at class initialization.
        return this.functionalName;
    }

    /**
     * Returns a resolver object for this entity, null if this type has no resolver class.
     * 
     * @return ResolverBase
     * @throws TelmerexReflectionException
     */
    public ResolverBase getResolver( ODataInputElement oDataInputElement )
            throws TelmerexReflectionException
    {
        // A null resolver class marks a type that is resolved by its owner rather than by a
        // resolver of its own; among the constants only ODATA_PROPERTY has one.
        if ( this.resolverClass != null )
        {
            // Hands ReflectionUtil the resolver class name, the expected ResolverBase type, and
            // the ODataInputElement parameter type together with the element, and returns what it
            // produces. Nothing is cached, so every call performs a new reflective lookup.
            // ODataInputElement's constructor calls this with itself, after its identifiers are
            // parsed but before the constructor returns, and wraps any TelmerexReflectionException
            // in a QueryException.
            return ReflectionUtil.loadClassInstanceWithType( this.resolverClass.getName(), ResolverBase.class,
                                                             ODataInputElement.class, oDataInputElement );
        }
        // Reached for ODATA_PROPERTY and for any externally registered type created without a
        // resolver class.
        return null;
    }

    /**
     * Register a new type for Interpretation.
     * 
     * @param name
     *            - The official Telmerex namespace of the Type.
     * @param resolverClass
     *            - The class that will be responsible for it.
     * @param isCollection
     *            - Whether or not it accepts a collection.
     * @param functionalName
     *            - The functional name of the Type.
     * @return boolean
     */
    public static boolean registerType( String name, Class<? extends ResolverBase> resolverClass,
            boolean isCollection, String functionalName )
    {
        // Lets code outside this class add tokens after initialization; the new type is appended
        // after the built-in ones, so a name that already exists stays shadowed by the earlier
        // entry in getType.
        return registerType( new ODataInputElementType( name, resolverClass, isCollection, functionalName ) );
    }

    /**
     * Register a new Type.
     * 
     * @param newType
     *            - The type you want to register.
     * @return boolean
     */
    private static boolean registerType( ODataInputElementType newType )
    {
        // No duplicate check is made, and ArrayList.add always returns true, so the result is true
        // for every call.
        return REGISTERED_TYPES.add( newType );
    }

    /**
     * Returns the list of registered Types, offered as a tool.
     * 
     * @return List<ODataInputElementType>
     */
    public static List<ODataInputElementType> values()
    {
        // Returns the registry list itself rather than a copy, so a caller that adds to or removes
        // from it changes what later getType lookups find.
        return REGISTERED_TYPES;
    }

    /**
     * Return the type related to the given name.
     * 
     * @param name
     *            - The name of the Type to find.
     */
    public static ODataInputElementType getType( String name )
    {
        // A linear scan in registration order over all registered types, 23 after static
        // initialization.
        for ( ODataInputElementType type : values() )
        {
            // The comparison is exact and case-sensitive, so "pages" does not match PAGES. A null
            // name never matches, because equals(null) is false, so null also ends at the
            // fallback.
            if ( type.getName().equals( name ) )
            {
                // The first match wins, even if a later registration uses the same name.
                return type;
            }
        }

        // Unknown words become properties: for "Title" this returns ODATA_PROPERTY, and
        // ODataInputParser then stores "Title" as the element's default identifier and rejects it
        // when no earlier resource segment exists.
        return ODATA_PROPERTY;
    }

}
