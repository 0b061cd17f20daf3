/*
 * Declares the BinaryVariant entity, with the set name BinaryVariants: eight properties, each
 * added with a false flag, and a three-part key.
 */
package com.telmerex.webservices.odata.schema;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * This class represents an BinaryVariantEntity entity.
 */

public class BinaryVariantEntity extends Entity {

    public BinaryVariantEntity() {
        super("BinaryVariant", "BinaryVariants");
        addProperty("BinaryId", ODataType.INT32, false);
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("Description", ODataType.STRING, false);
        addProperty("IsComponent", ODataType.BOOLEAN, false);
        addProperty("Path", ODataType.STRING, false);
        addProperty("URLPath", ODataType.STRING, false);
        addProperty("VariantId", ODataType.STRING, false);
        addProperty("Type", ODataType.STRING, false);
        // The key has the same three parts, in the same order and with a string VariantId, as
        // BinaryContentEntity, so records of the two entities can be matched on identical key
        // values.
        addKeyReference("BinaryId");
        addKeyReference("PublicationId");
        addKeyReference("VariantId");
    }
}
