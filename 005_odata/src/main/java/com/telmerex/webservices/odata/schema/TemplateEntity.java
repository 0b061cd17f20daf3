/*
 * Declares the Template entity: TemplatePriority and OutputFormat plus the properties from
 * addItemMetaProperties, keyed by ItemId and PublicationId, the same key used by Component and
 * Page.
 */
package com.telmerex.webservices.odata.schema;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * This class represents an Template entity.
 */

public class TemplateEntity extends Entity {

    public TemplateEntity() {
        super("Template", "Templates");
        addProperty("TemplatePriority", ODataType.INT32, false);
        addProperty("OutputFormat", ODataType.STRING, false);
        addItemMetaProperties();
        addKeyReference("ItemId");
        addKeyReference("PublicationId");
    }

}
