/*
 * Declares the Binary entity (names "Binary" and "Binaries") with three non-nullable properties
 * and a composite key of BinaryId and PublicationId, so equal BinaryIds in different publications
 * stay distinct.
 */
package com.telmerex.webservices.odata.model.metadata.schema.entities;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

public class BinaryEntity extends Entity {

    public BinaryEntity() {
        super("Binary", "Binaries");

        // Entity properties and associations
        addProperty("BinaryId", ODataType.INT32, false);
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("Type", ODataType.STRING, false);

        // Key reference
        addKeyReference("BinaryId");
        addKeyReference("PublicationId");
    }

}
