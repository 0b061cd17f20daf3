/*
 * Declares what a registration supplies: a named resolver class, whether that resolver serves a
 * collection, the property wrapper class, the metadata entity, and relationship names grouped as
 * one-to-one, one-to-many and many-to-many.
 */
package com.telmerex.extension;

import com.telmerex.webservices.odata.input.resolver.ResolverBase;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;
import com.telmerex.webservices.odata.model.wrappers.PropertyWrapper;

import java.util.List;

public interface ODataEntryRegistrationService {

	public abstract String getResolverName();

	public abstract Class<? extends ResolverBase> getResolverClass();

	public abstract boolean isResolverForCollection();

	public abstract Class<? extends PropertyWrapper> getPropertyWrapper();

	public abstract Entity getMetadataEntity();

	public abstract List<String> getOneToOneRelationships();

	public abstract List<String> getOneToManyRelationships();

	public abstract List<String> getManyToManyRelationships();

}
