/*
 * Registers binary contents with the OData layer by naming the resolver, resolver class, property
 * wrapper and metadata entity for this collection, and declares no relationships to other
 * entities.
 */
package com.telmerex.webservices.odata;

import com.telmerex.webservices.extension.ODataEntryRegistrationService;
import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;
import com.telmerex.webservices.odata.model.metadata.schema.entities.BinaryContentEntity;
import com.telmerex.webservices.odata.model.wrappers.BinaryContentPropertyWrapper;
import com.telmerex.webservices.odata.model.wrappers.PropertyWrapper;
import com.telmerex.webservices.odata.resolvers.BinaryContentsResolver;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class BinaryContentsRegistrationService implements ODataEntryRegistrationService {

    @Override
    public String getResolverName() {
        // The resolver name is the TYPE constant, so code that refers to
        // BinaryContentsRegistrationService.TYPE sees the same string.
        return BinaryContentsRegistrationService.TYPE;
    }

    @Override
    public Class<? extends ResolverBase> getResolverClass() {
        return BinaryContentsResolver.class;
    }

    @Override
    public boolean isResolverForCollection() {
        // Returns true, so the resolver is registered for a collection.
        return true;
    }

    @Override
    public Class<? extends PropertyWrapper> getPropertyWrapper() {
        return BinaryContentPropertyWrapper.class;
    }

    public static final String TYPE = "BinaryContents";

    @Override
    public Entity getMetadataEntity() {
        // Each call creates a new metadata entity instance.
        return new BinaryContentEntity();
    }


    @Override
    public List<String> getOneToOneRelationships() {
        // No one-to-one, one-to-many or many-to-many relationships are declared, and the returned
        // empty lists cannot be modified.
        return Collections.emptyList();
    }

    @Override
    public List<String> getOneToManyRelationships() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getManyToManyRelationships() {
        return Collections.emptyList();
    }


    @Override
    public String getFunctionalName() {
        return ODataInputElementType.FUNCTIONAL_NAME;
    }

    @Override
    public String getContentType() {
        // No content type is declared, so callers receive null.
        return null;
    }
}
