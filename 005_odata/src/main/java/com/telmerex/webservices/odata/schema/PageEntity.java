/*
 * Declares the Page entity: PagePath, Url and TemplateId plus the properties from
 * addItemMetaProperties, keyed by ItemId and PublicationId.
 */
package com.telmerex.webservices.odata.schema;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * This class represents an Page entity.
 */

public class PageEntity extends Entity {

    public PageEntity() {
        super("Page", "Pages");
        // All three page-specific properties are given a true flag.
        addProperty("PagePath", ODataType.STRING, true);
        addProperty("Url", ODataType.STRING, true);
        addProperty("TemplateId", ODataType.INT32, true);
        addItemMetaProperties();
        addKeyReference("ItemId");
        addKeyReference("PublicationId");
    }

}
