package com.telmerex.webservices.odata.model.metadata.schema.entities;

import com.telmerex.webservices.odata.model.ODataType;
import com.telmerex.webservices.odata.model.metadata.schema.Entity;

/**
 * These are the entity fields that are based on the service's PageContent object and this entity name will
 * appear in our service's metadata service. It also contains the list of fields, datatype and ability to
 * be null for the related entity to the service above.
 */
public class PageContentEntity extends Entity {

    /**
     * Same key as Page, ItemId aside, which fits the one-to-one Page-to-PageContent link. Content
     * and CharSet may be null.
     */
    public PageContentEntity() {
        super("PageContent", "PageContents");

        // Entity properties and associations
        addProperty("PublicationId", ODataType.INT32, false);
        addProperty("PageId", ODataType.INT32, false);
        addProperty("Content", ODataType.STRING, true);
        addProperty("CharSet", ODataType.STRING, true);

        // Key reference
        addKeyReference("PageId");
        addKeyReference("PublicationId");
    }

}
