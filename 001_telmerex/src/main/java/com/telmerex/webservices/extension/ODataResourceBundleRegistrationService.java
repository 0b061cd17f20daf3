/*
 * Contract for an extension that contributes an OData resource bundle: the input element types to
 * register, property wrapper classes, metadata entities, its one-to-one, one-to-many and
 * many-to-many entity relations, and a content type string.
 */
package com.telmerex.webservices.extension;

import com.telmerex.webservices.odata.input.ODataInputElementType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;
import com.telmerex.webservices.odata.model.metadata.schema.EntityRelation;
import com.telmerex.webservices.odata.model.wrappers.PropertyWrapper;

import java.util.List;

public interface ODataResourceBundleRegistrationService extends WebserviceExtension {

    List<ODataInputElementType> getRegistrationEntries();

    List<Class<? extends PropertyWrapper>> getPropertyWrappers();

    List<Entity> getMetadataEntities();

    List<EntityRelation> getOneToOneRelationships();

    List<EntityRelation> getOneToManyRelationships();

    List<EntityRelation> getManyToManyRelationships();

    String getContentType();
}
