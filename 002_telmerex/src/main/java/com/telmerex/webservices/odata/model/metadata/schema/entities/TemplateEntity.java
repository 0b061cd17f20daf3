package com.telmerex.webservices.odata.model.metadata.schema.entities;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * These are the entity fields that are based on the service's Template object and this entity name will
 * appear in our service's metadata service. It also contains the list of fields, datatype and ability to
 * be null for the related entity to the service above.
 */
public class TemplateEntity extends Entity {

    /**
     * The key names ItemId and PublicationId, which this constructor does not add. They are
     * expected from addItemMetaProperties.
     */
    public TemplateEntity() {
        super("Template", "Templates");

        // Entity properties and associations
        addProperty("TemplatePriority", ODataType.INT32, false);
        addProperty("OutputFormat", ODataType.STRING, false);
        addItemMetaProperties();

        // Key reference
        addKeyReference("ItemId");
        addKeyReference("PublicationId");
    }
}
