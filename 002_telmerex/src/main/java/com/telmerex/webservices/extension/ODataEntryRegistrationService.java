package com.telmerex.webservices.extension;

import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;
import com.telmerex.webservices.odata.model.wrappers.PropertyWrapper;

import java.util.List;

/**
 * Gets and defines an extension point for registering a class which the webservices code will load to make available extra data types.
 */
public interface ODataEntryRegistrationService
{
    /**
     * Gets the name that will be used as the ResolverBase resource class - this must be a unique name to ensure the correct resolver is picked up.
     * @return A unique name (e.g. Page, Keyword, Container).
     */
    String getResolverName();

    /**
     * Gets the resolver class to be used to obtain the associated data for the entry type.
     * @return A resolver class - this resolver has to be based on ResolverBase
     */
    Class<? extends ResolverBase> getResolverClass();

    /**
     * Gets whether this type is to be treated as a collection type.
     * @return True if the type is a collection type (e.g. ...Service or ...s - but not collection items (e.g. Page vs Pages for page collection/Page).
     */
    boolean isResolverForCollection();

    /**
     * Gets the property wrapper that is used to wrap JAXB object's properties.
     * @return A class extending PropertyWrapper - this must be provided to ensure that the JAXB part of the service is initialised properly.
     */

    Class<? extends PropertyWrapper> getPropertyWrapper();

    /**
     * Gets the simple meta data entity (one per singleton type).
     * Note: The returned object can only contain one instance of the entity type.
     * @return The metadata entity complete with properties.
     */
    Entity getMetadataEntity();

    /**
     * Gets a list of simple one to one relationships.
     * @return A list of relationship definitions.
     */
    List<String> getOneToOneRelationships();

    /**
     * Gets a list of simple one to many relationships.
     * @return A list of relationship definitions.
     */
    List<String> getOneToManyRelationships();

    /**
     * Gets a list of simple many to many relationships without extra metadata attached.
     * @return A list of relationship definitions.
     */
    List<String> getManyToManyRelationships();

    /**
     * A functional name used to define relations between related resolvers (e.g. page -> pages (item -> collection)).
     * @return A functional name.
     */
    String getFunctionalName();

    /**
     * Gets the content type that the results of the resolver should be returned as (e.g. application/atom+xml or application/json).
     * @return Mime type.
     */
    String getContentType();
}
