package com.telmerex.webservices.odata.model.metadata.schema.entities;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * These are the entity fields that are based on the service's Component object and this entity name will
 * appear in our service's metadata service. It also contains the list of fields, datatype and ability to
 * be null for the related entity to the service above.
 */
public class ComponentEntity extends Entity {

    public ComponentEntity() {
        super("Component", "Components");

        // Entity properties and associations
        addProperty("SchemaId", ODataType.INT32, false);
        addProperty("Multimedia", ODataType.BOOLEAN, true);
        // The key names ItemId and PublicationId, which this constructor does not add. They are
        // expected to come from addItemMetaProperties.
        addItemMetaProperties();

        // Key reference
        addKeyReference("ItemId");
        addKeyReference("PublicationId");
    }

}
