/*
 * Declares the Binary entity, with the set name Binaries: integer BinaryId and PublicationId, a
 * string Type, and a two-part key over the two integers.
 */
package com.telmerex.webservices.odata.schema;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * This class represents an BinaryEntity entity.
 */

public class BinaryEntity extends Entity {

    public BinaryEntity() {
        super("Binary", "Binaries");
        addProperty("BinaryId", ODataType.INT32, false);
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("Type", ODataType.STRING, false);
        addKeyReference("BinaryId");
        // Type is left out of the key.
        addKeyReference("PublicationId");
    }

}
