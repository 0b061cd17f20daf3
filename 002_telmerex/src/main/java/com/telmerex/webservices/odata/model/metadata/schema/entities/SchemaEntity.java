package com.telmerex.webservices.odata.model.metadata.schema.entities;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * These are the entity fields that are based on the SchemaService
 * and this entity name will appear in our service's metadata
 * service. It also contains the list of fields, datatype
 * and ability to be null for the related entity to the
 * service above.
 */
public class SchemaEntity extends Entity {

    /**
     * The key is PublicationId plus SchemaId, so a schema id alone does not identify a schema
     * across publications.
     */
    public SchemaEntity() {
        super("Schema", "Schemas");

        // Entity properties and associations
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("SchemaId", ODataType.INT32, false);
        addProperty("Title", ODataType.STRING, false);

        // Key reference
        addKeyReference("PublicationId");
        addKeyReference("SchemaId");
    }

}
