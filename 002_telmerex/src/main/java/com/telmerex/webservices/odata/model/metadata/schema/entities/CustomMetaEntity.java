package com.telmerex.webservices.odata.model.metadata.schema.entities;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * These are the entity fields that are based on the service's CustomMeta object and this entity name will
 * appear in our service's metadata service. It also contains the list of fields, datatype and ability to
 * be null for the related entity to the service above.
 */
public class CustomMetaEntity extends Entity {

    /**
     * The key is Id alone. ItemId, ItemType and PublicationId point to the owning item. The three
     * value properties are nullable, so an entry may leave any of them empty.
     */
    public CustomMetaEntity() {
        super("CustomMeta", "CustomMetas");

        // Entity properties and associations
        addProperty("Id", ODataType.INT32, false);
        addProperty("ItemId", ODataType.INT32, false);
        addProperty("ItemType", ODataType.INT32, false);
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("KeyName", ODataType.STRING, false);
        addProperty("StringValue", ODataType.STRING, true);
        addProperty("FloatValue", ODataType.DECIMAL, true);
        addProperty("DateValue", ODataType.DATETIME, true);

        // Key reference
        addKeyReference("Id");
    }

}
