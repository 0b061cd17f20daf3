/*
 * Declares the Component entity: its own SchemaId and Multimedia properties plus those added by
 * addItemMetaProperties, keyed by ItemId and PublicationId.
 */
package com.telmerex.webservices.odata.schema;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * This class represents an Component entity.
 */

public class ComponentEntity extends Entity {

    public ComponentEntity() {
        super("Component", "Components");
        addProperty("SchemaId", ODataType.INT32, false);
        addProperty("Multimedia", ODataType.BOOLEAN, true);
        addItemMetaProperties();
        // This constructor does not add ItemId or PublicationId itself, although the key names
        // both.
        addKeyReference("ItemId");
        addKeyReference("PublicationId");
    }

}
