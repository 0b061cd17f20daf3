/*
 * Declares the CustomMeta entity, keyed by Id alone. Each row carries a KeyName plus three typed
 * value slots: string, decimal and datetime.
 */
package com.telmerex.webservices.odata.schema;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * This class represents an CustomMeta entity.
 */

public class CustomMetaEntity extends Entity {

    public CustomMetaEntity() {
        super("CustomMeta", "CustomMetas");
        addProperty("Id", ODataType.INT32, false);
        addProperty("ItemId", ODataType.INT32, false);
        addProperty("ItemType", ODataType.INT32, false);
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("KeyName", ODataType.STRING, false);
        // The three value properties are the only ones given a true flag. ItemId, ItemType and
        // PublicationId are ordinary properties, not key parts.
        addProperty("StringValue", ODataType.STRING, true);
        addProperty("FloatValue", ODataType.DECIMAL, true);
        addProperty("DateValue", ODataType.DATETIME, true);
        addKeyReference("Id");
    }

}
