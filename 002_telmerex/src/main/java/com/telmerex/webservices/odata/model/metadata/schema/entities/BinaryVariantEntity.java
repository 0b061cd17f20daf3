package com.telmerex.webservices.odata.model.metadata.schema.entities;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * These are the entity fields that are based on the service's BinaryVariant object and this entity name will
 * appear in our service's metadata service. It also contains the list of fields, datatype and ability to
 * be null for the related entity to the service above.
 */
public class BinaryVariantEntity extends Entity {

    /**
     * The key adds VariantId to the Binary key. One binary in a publication can have several
     * variants, which matches the Binary-to-BinaryVariant to-many link. Every property is
     * non-nullable.
     */
    public BinaryVariantEntity() {
        super("BinaryVariant", "BinaryVariants");

        // Entity properties and associations
        addProperty("BinaryId", ODataType.INT32, false);
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("Description", ODataType.STRING, false);
        addProperty("IsComponent", ODataType.BOOLEAN, false);
        addProperty("Path", ODataType.STRING, false);
        addProperty("URLPath", ODataType.STRING, false);
        addProperty("VariantId", ODataType.STRING, false);
        addProperty("Type", ODataType.STRING, false);

        // Key reference
        addKeyReference("BinaryId");
        addKeyReference("PublicationId");
        addKeyReference("VariantId");
    }

}
