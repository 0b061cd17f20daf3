package com.telmerex.webservices.odata.model.metadata.schema.entities;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * These are the entity fields that are based on the service's Page object and this entity name will
 * appear in our service's metadata service. It also contains the list of fields, datatype and ability to
 * be null for the related entity to the service above.
 */
public class PageEntity extends Entity {

    public PageEntity() {
        super("Page", "Pages");

        // Entity properties and associations
        addProperty("PagePath", ODataType.STRING, true);
        addProperty("Url", ODataType.STRING, true);
        addProperty("TemplateId", ODataType.INT32, true);
        // The key names ItemId and PublicationId, which this constructor does not add. They are
        // expected from addItemMetaProperties.
        addItemMetaProperties();

        // Key reference
        addKeyReference("ItemId");
        addKeyReference("PublicationId");
    }

}
