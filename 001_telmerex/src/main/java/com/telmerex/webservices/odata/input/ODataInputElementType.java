package com.telmerex.webservices.odata.input;

import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;

/**
 * Describes an input element for an entity.
 *
 */
public class ODataInputElementType {

    /**
     * Represents an odata property as a root element.
     */
    public static final ODataInputElementType ODATA_PROPERTY =
            new ODataInputElementType("ODATA_PROPERTY", null, false, "");

    private final String name;

    /**
     * Null for ODATA_PROPERTY, in which case getResolver returns null.
     */
    private final Class<? extends ResolverBase> resolverClass;

    private final boolean collection;

    private final String functionalName;

    /**
     * Constructor specifying the type of resolver and providing a name for the element as it is used in the query.
     *
     * @param name The name as it is used in a query to the service.
     * @param resolverClass The resolver class for this type
     * @param isCollection Whether this type is a collection.
     * @param functionalName The functional name of this type.
     */
    public ODataInputElementType(final String name, final Class<? extends ResolverBase> resolverClass,
            final boolean isCollection, final String functionalName) {

        // equals is not overridden, so types are compared by identity; code must use the shared
        // instances, such as ODATA_PROPERTY or those from the factory.
        this.name = name;
        this.resolverClass = resolverClass;
        this.collection = isCollection;
        this.functionalName = functionalName;
    }

    /**
     * Returns whether this is a collection or not.
     *
     * @return If true this is a collection.
     */
    public boolean isCollection() {

        return collection;
    }

    /**
     * Returns the name value.
     *
     * @return The name value
     */
    public String getName() {

        return name;
    }

    /**
     * Returns the functional name value.
     *
     * @return The functional name value
     */
    public String getFunctionalName() {

        return functionalName;
    }

    /**
     * Creates a new resolver on every call, through the resolver's constructor that takes an
     * ODataInputElement.
     */
    public ResolverBase getResolver(final ODataInputElement oDataInputElement) throws TelmerexReflectionException {

        if (resolverClass != null) {
            return (ResolverBase) ReflectionUtil.loadClassInstanceWithType(resolverClass.getName(), ResolverBase.class,
                    ODataInputElement.class, oDataInputElement);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {

        return String.format("ODataInputElementType { name=%s, collection=%b, functionalName=%s }", name, collection,
                functionalName);
    }
}
