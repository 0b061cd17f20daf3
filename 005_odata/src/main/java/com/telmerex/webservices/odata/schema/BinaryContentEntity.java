/*
 * Declares the BinaryContent entity, with the set name BinaryContents, holding three properties
 * that together form its composite key.
 */
package com.telmerex.webservices.odata.schema;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * This class represents an BinaryContent entity.
 */

public class BinaryContentEntity extends Entity {

    public BinaryContentEntity() {
        // This is the only entity here whose superclass call passes an extra Boolean.TRUE
        // argument.
        super("BinaryContent", "BinaryContents", Boolean.TRUE);
        addProperty("BinaryId", ODataType.INT32, false);
        addProperty("VariantId", ODataType.STRING, false);
        addProperty("PublicationId", ODataType.INT32, false);
        addKeyReference("BinaryId");
        addKeyReference("PublicationId");
        addKeyReference("VariantId");
    }

}
