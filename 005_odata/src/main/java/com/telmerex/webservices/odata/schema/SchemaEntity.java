/*
 * Declares the Schema entity with PublicationId, SchemaId and Title, keyed by the PublicationId
 * and SchemaId pair.
 */
package com.telmerex.webservices.odata.schema;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * This class represents an Schema entity.
 */

public class SchemaEntity extends Entity {

    public SchemaEntity() {
        super("Schema", "Schemas");
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("SchemaId", ODataType.INT32, false);
        // Title is left out of the key.
        addProperty("Title", ODataType.STRING, false);
        addKeyReference("PublicationId");
        addKeyReference("SchemaId");
    }

}
